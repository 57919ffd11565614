/*
 * Text form of the reply, one of the two listener kinds that HttpRequest notifies.
 */
package com.galrelin.common.networking;

/**
 * Receives the body of an HttpRequest's reply as text, on the main thread.
 */
public interface ResponseListener {
	void onSuccess(String response);

	void onError(String error);
}
