/*
 * Stream form of the reply; HttpRequest gives each listener a new stream over the same bytes.
 */
package com.galrelin.common.networking;

import java.io.InputStream;

/**
 * Receives the body of an HttpRequest's reply as a stream, on the main thread.
 */
public interface StreamListener {
	void onStream(InputStream stream);

	void onError(String error);
}
