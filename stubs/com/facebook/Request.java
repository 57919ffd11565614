// Stand-in for the Facebook SDK's Request (Graph API): a "me" request answers with the signed-in user of the
// stand-in session, a photo upload keeps the bitmap it is given (see getUploads) and answers with its new id.
// Both need an open session; the upload also needs the publish permission.
package com.facebook;

import android.graphics.Bitmap;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static final List<Bitmap> uploads = new ArrayList<Bitmap>();

	private final Session session;
	private final Bitmap photo;
	private final Callback callback;
	private final GraphUserCallback userCallback;

	private Request(Session session, Bitmap photo, Callback callback, GraphUserCallback userCallback) {
		this.session = session;
		this.photo = photo;
		this.callback = callback;
		this.userCallback = userCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, null, null, callback);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(session, image, callback, null);
	}

	/** The photos uploaded so far, oldest first. */
	public static List<Bitmap> getUploads() {
		// Exists only here; the live list, filled by run under its lock.
		return uploads;
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	public Response executeAndWait() {
		Response response = run();
		complete(response);
		return response;
	}

	Response run() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("Session is not open"));
		}
		if (userCallback != null) {
			// Always the name Facebook user and no id, unlike the SDK's real profile.
			return new Response(GraphObject.Factory.create("name", "Facebook user"), null);
		}
		if (!session.getPermissions().contains("publish_actions")) {
			return new Response(null, new FacebookRequestError("Publish permission missing"));
		}
		synchronized (uploads) {
			uploads.add(photo);
			// The id is the upload count (first upload "1"), not a Graph id.
			return new Response(GraphObject.Factory.create("id", String.valueOf(uploads.size())), null);
		}
	}

	void complete(Response response) {
		if (userCallback != null) {
			userCallback.onCompleted(response.getError() == null ? (GraphUser) response.getGraphObject() : null, response);
		} else if (callback != null) {
			callback.onCompleted(response);
		}
	}
}
