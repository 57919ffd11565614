/*
 * Keeps one static dialog: show dismisses any current one before it opens an indeterminate,
 * non-cancelable dialog, and hide dismisses it. connectingMessage must hold a valid string id
 * before show is called.
 */
package com.galrelin.common.networking;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one progress dialog shown while a request to the web service runs.
 */
public class NetworkProgress {
	/** String resource shown in the dialog; the application sets it. */
	public static int connectingMessage;

	private static ProgressDialog dialog;

	public static void show(Activity activity) {
		hide();
		dialog = ProgressDialog.show(activity, null, activity.getString(connectingMessage), true, false);
	}

	public static void hide() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
