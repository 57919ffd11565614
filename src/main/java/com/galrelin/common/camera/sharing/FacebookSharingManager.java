/*
 * Singleton that signs in to Facebook through the SDK's Session and uploads photos. login reuses
 * or creates the active session, then restores a cached token, opens a new read session, or runs
 * again after discarding a closed one. Sign-in progress arrives in statusCallback, which asks for
 * publish permission and then fetches the user's name; userCallback stores that name and reports
 * success to the callback saved by the latest login. uploadPhoto needs publish permission first
 * and reports to its own callback.
 */
package com.galrelin.common.camera.sharing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaManager;
import com.galrelin.common.util.StreamUtils;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

public class FacebookSharingManager {
    private static FacebookSharingManager instance;
    /**
     * Asked for when a new session opens; publish permission is requested later from
     * statusCallback.
     */
    private static final List<String> readPermissions = Arrays.asList("basic_info");
    private static final List<String> publishPermissions = Arrays.asList("publish_actions");

    private Session session;
    private Activity activity;
    /**
     * Callback of the most recent login that waits on statusCallback or userCallback; each such
     * login replaces it.
     */
    private SharingCallback callback;
    /**
     * Set once the me request succeeds; a non-null name lets login report success without asking
     * again.
     */
    private String userName;

    private FacebookSharingManager() {
    }

    public static FacebookSharingManager getInstance() {
        if (instance == null) {
            instance = new FacebookSharingManager();
        }
        return instance;
    }

    /**
     * openAllowed lets the SDK show its login UI when no token is saved; async chooses between
     * executeAsync and a blocking executeAndWait for the user request.
     */
    public void login(Activity act, boolean openAllowed,
                      boolean async, SharingCallback cb) {
        if (session == null) {
            session = Session.getActiveSession();
        }

        if (session == null) {
            session = new Session(act.getApplicationContext());
            Session.setActiveSession(session);
        }

        if (session == null) {
            cb.onError("Could not create Facebook session");
        }

        if (!session.isOpened() && !session.isClosed()) {
            // A saved token exists, so the session is reopened from cache; if that fails, logout
            // clears the token and an error is reported.
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                session = Session.openActiveSessionFromCache(act.getApplicationContext());
                if (session.isOpened()) {
                    if (userName == null) {
                        callback = cb;
                        Request request = Request.newMeRequest(session, userCallback);
                        if (async) {
                            request.executeAsync();
                        } else {
                            request.executeAndWait();
                        }
                    } else {
                        cb.onSuccess();
                    }
                } else {
                    logout();
                    cb.onError("Could not restore saved session");
                }
            } else if (session.getState() == SessionState.CREATED) {
                if (openAllowed) {
                    // Kept for the publish-permission request made later in statusCallback.
                    activity = act;
                    Session.OpenRequest openRequest = new Session.OpenRequest(activity);
                    openRequest.setPermissions(readPermissions);
                    openRequest.setCallback(statusCallback);
                    session.openForRead(openRequest);
                    callback = cb;
                } else {
                    cb.onError("Session was not open");
                }
            }
        } else if (session.isClosed()) {
            Session.setActiveSession(null);
            session = null;
            login(act, openAllowed, async, cb);
        } else {
            cb.onSuccess();
        }
    }

    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Log.d("FacebookMediaSharingMgr", state.toString());
            // Errors whose message contains "user" are not reported and fall through to the last
            // branch, which still fetches the user when no name is known.
            if (exception != null && !(exception.getMessage().contains("user"))) {
                Log.w("FacebookMediaSharingMgr", exception);
                if (callback != null) callback.onError(exception.getMessage());
            } else if (session.isOpened() && state == SessionState.OPENED) { // try for publish rights
                // Asks for publish_actions when missing; once it is granted the user name is
                // fetched, which ends the login with onSuccess.
                if (!session.getPermissions().containsAll(publishPermissions)) {
                    session.requestNewPublishPermissions(
                            new Session.NewPermissionsRequest(activity, publishPermissions));
                } else {
                    if (userName == null) {
                        Request.newMeRequest(session, userCallback).executeAsync();
                    }
                }
            } else {
                if (userName == null) {
                    Request.newMeRequest(session, userCallback).executeAsync();
                }
            }
        }
    };

    private Request.GraphUserCallback userCallback = new Request.GraphUserCallback() {
        @Override
        public void onCompleted(GraphUser graphUser, Response response) {
            // A null user ends the flow without calling callback.
            if (graphUser != null) {
                userName = graphUser.getName();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }
    };

    public void uploadPhoto(Context context, MediaItem item, final SharingCallback cb) {
        if (!isPublishPermitted()) {
            cb.onError("Call prepare before run");
            return;
        }

        // Each upload reports to its own cb, even when a later upload starts before it finishes.
        Request.Callback uploadCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (response.getError() != null) {
                    Log.d("FacebookMediaSharingMgr", "photo upload problem. Error="
                            + response.getError());
                    if (cb != null)
                        cb.onError(response.getError().getErrorMessage());
                } else {
                    // Success needs a non-empty string id in the response's graph object; anything
                    // else is reported as "No response".
                    Object id = response.getGraphObject().getProperty("id");
                    if (id != null && (id instanceof String)
                            && !StreamUtils.isEmpty((String) id)) {
                        if (cb != null)
                            cb.onSuccess();
                    } else {
                        Log.d("FacebookMediaSharingMgr", "failed photo upload/no response");
                        if (cb != null)
                            cb.onError("No response");
                    }
                }
            }
        };

        // Bitmap scaled by MediaManager with 0 as its last argument, then uploaded on an async
        // task.
        Bitmap bitmap = MediaManager.getScaledBitmap(context, item, 0);
        Request request = Request.newUploadPhotoRequest(session,
                bitmap, uploadCallback);
        new RequestAsyncTask(request).execute();
    }

    /**
     * False unless the session is open and has been granted publish_actions.
     */
    public boolean isPublishPermitted() {
        return session != null && (session.isOpened()) ?
                session.getPermissions().containsAll(publishPermissions) : false;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Clears the cached token as well as the name, so the next login cannot restore this session
     * from cache.
     */
    public void logout() {
        session.closeAndClearTokenInformation();
        session = null;
        userName = null;
    }

    public interface SharingCallback {
        void onSuccess();

        void onError(String msg);
    }
}
