/*
 * A way to share a log, given a result callback and the current Activity before share is called.
 */
package com.galrelin.common.divelog.share;

import android.app.Activity;

import com.galrelin.common.divelog.log.DiveLogHeader;

/**
 * Shares a log somewhere; attached to the screen that offers it.
 */
public interface ShareHandler {
	void setCallback(ShareCallback callback);

	void attach(Activity activity);

	void share(DiveLogHeader header);
}
