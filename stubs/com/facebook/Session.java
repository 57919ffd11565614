// Stand-in for the Facebook SDK's Session (com.facebook): no one signs in to Facebook here, so there
// is never an active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
	private static Session activeSession;

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Takes the result of a Facebook sign-in screen; there are none here. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
