// Stand-in for the Facebook SDK's SessionState: the states a stand-in Session passes through.
package com.facebook;

/**
 * Lacks the SDK's OPENING state.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
