// Stand-in for the Facebook SDK's Session (sign-in): it opens with the permissions asked, without a login
// screen (or fails as refused, see refusal), keeps its token for the process (so a new session finds it
// "cached") and reports each state change to the open request's callback on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession;
	/** Set by a test: the user refuses the next sign-ins with this reason (null: the user accepts). */
	public static String refusal;
	/** Permissions of the token kept by the last opened session; null when none is kept. */
	private static List<String> cachedToken;

	private final List<String> permissions = new ArrayList<String>();
	private SessionState state;
	private StatusCallback callback;

	public Session(Context context) {
		state = cachedToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * With no kept token this still returns a session, in state CREATED, and makes it active,
	 * where the SDK returns null and leaves the active session as it was.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Session(context);
		if (cachedToken != null) {
			session.permissions.addAll(cachedToken);
			session.state = SessionState.OPENED;
		}
		activeSession = session;
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		if (refusal != null) {
			change(SessionState.CLOSED_LOGIN_FAILED, new Exception(refusal));
			return;
		}
		permissions.addAll(request.permissions);
		change(SessionState.OPENED, null);
	}

	/**
	 * Grants at once and ignores refusal, even on a session that is not open, for which the SDK
	 * throws instead.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		change(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void closeAndClearTokenInformation() {
		cachedToken = null;
		permissions.clear();
		change(SessionState.CLOSED, null);
	}

	/** The stand-in shows no login screen, so no result belongs to it. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void change(final SessionState newState, final Exception exception) {
		state = newState;
		if (state.isOpened()) {
			cachedToken = new ArrayList<String>(permissions);
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}
}
