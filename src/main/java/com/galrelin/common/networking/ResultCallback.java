/*
 * Success-or-message callback, which the login screen uses for login and reset results.
 */
package com.galrelin.common.networking;

/**
 * Receives the outcome of an asynchronous request on the main thread.
 */
public interface ResultCallback<T> {
	void onResult(T result);

	void onError(String message);
}
