// Stand-in for the Facebook SDK's FacebookRequestError: why a stand-in request was refused.
package com.facebook;

/**
 * Message only; no error codes.
 */
public class FacebookRequestError {
	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
