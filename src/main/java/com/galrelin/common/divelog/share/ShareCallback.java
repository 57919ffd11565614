/*
 * Receives the outcome of sharing a log: an error, a warning, or success.
 */
package com.galrelin.common.divelog.share;

/**
 * Hears how sharing a log went.
 */
public interface ShareCallback {
	void showShareError(String message);

	void showShareWarning(String message);

	void onShareSuccess();
}
