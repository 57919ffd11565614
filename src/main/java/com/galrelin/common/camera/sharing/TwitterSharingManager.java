/*
 * Singleton that keeps Twitter OAuth credentials and posts the share message, with an image for
 * photos, through twitter4j. authenticate must succeed first: it loads the token pair from
 * preferences, or starts the OAuth activity when none is saved, then checks the account and stores
 * its rate-limit status. postStatus reads that status, kept current by a listener, and skips
 * posting while the limit is exhausted.
 */
package com.galrelin.common.camera.sharing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.activities.PrepareTwitterOauthActivity;
import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaManager;
import com.galrelin.common.util.StreamUtils;

import java.io.InputStream;

import twitter4j.AccountSettings;
import twitter4j.RateLimitStatus;
import twitter4j.RateLimitStatusEvent;
import twitter4j.RateLimitStatusListener;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterSharingManager {
    private static TwitterSharingManager instance;
    private Twitter twitter;
    /**
     * Token pair loaded from preferences; hasCredentials needs both non-empty.
     */
    private String accessToken;
    private String accessTokenSecret;
    private String screenName;

    /**
     * Set by authenticate, then refreshed by rateLimitListener after API calls; postStatus reads
     * it without a null check, so it needs a prior authenticate.
     */
    private RateLimitStatus rateLimitStatus;

    private TwitterSharingManager() {
    }

    public static TwitterSharingManager getInstance() {
        if (instance == null) {
            instance = new TwitterSharingManager();
        }
        return instance;
    }

    /**
     * Creates the shared client and sets its consumer key once, but applies the current token pair
     * on every call, so cleared or reloaded credentials take effect.
     */
    private Twitter getTwitter() {
        if (twitter == null) {
            twitter = TwitterFactory.getSingleton();
            twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
                    "YOUR_TWITTER_CONSUMER_SECRET");
        }

        AccessToken at = new AccessToken(accessToken, accessTokenSecret);
        twitter.setOAuthAccessToken(at);

        return twitter;
    }

    /**
     * Clears the saved tokens as well as the in-memory ones, so the next authenticate has to go
     * through the OAuth activity.
     */
    public void clearCredentials(Context context) {
        CameraPrefs.setTwitterToken(null, context);
        CameraPrefs.setTwitterSecret(null, context);

        accessToken = null;
        accessTokenSecret = null;
        screenName = null;
    }

    public boolean postStatus(Context context, MediaItem item) {
        if (!hasCredentials()) {
            throw new IllegalStateException("Call prepare before run");
        }
        boolean posted = false;
        // Posts while calls remain or once the reset time has passed; e.g. 0 remaining with 120
        // seconds to reset returns false without a request.
        if (rateLimitStatus.getRemaining() > 0
                || rateLimitStatus.getSecondsUntilReset() <= 0) {
            Twitter twitter = getTwitter();

            String message = CameraPrefs.getShareMessage(context);

            StatusUpdate update = new StatusUpdate(message);
            // Only type 0 items get media attached; other items, and a null stream, post the text
            // alone.
            if (item.type == 0) {
                InputStream is = MediaManager.getImageStream(context, item,
                        1024);
                if (is != null) {
                    update.media(item.path, is);
                }
            }

            try {
                twitter.updateStatus(update);
                posted = true;
            } catch (TwitterException e) {
                Log.w("TwitterMediaSharingManager", e.getMessage(), e);
            }
        }
        return posted;
    }


    /**
     * Returns true at once when tokens are already in memory. Otherwise it returns false when
     * tokens are missing, after optionally launching the OAuth activity, when no calls remain, or
     * when the access level differs; a failed request also wipes the saved tokens.
     */
    public boolean authenticate(Context context, boolean showLoginActivity) {
        boolean success = false;

        if (hasCredentials()) {
            return true;
        }

        accessToken = CameraPrefs.getTwitterToken(context);
        accessTokenSecret = CameraPrefs.getTwitterSecret(context);

        if (!hasCredentials()) {
            if (showLoginActivity) {
                Intent prepareTwitterOauthIntent = new Intent(context, PrepareTwitterOauthActivity.class);
                context.startActivity(prepareTwitterOauthIntent);
            }
        } else {
            Twitter twitter = getTwitter();
            try {
                // Registered before the first call, so each response updates rateLimitStatus.
                twitter.addRateLimitStatusListener(rateLimitListener);

                AccountSettings settings = twitter.getAccountSettings();

                rateLimitStatus = settings.getRateLimitStatus();
                if (rateLimitStatus.getRemaining() > 0) {
                    screenName = twitter.getScreenName();
                    // access level 2 is read/write
                    success = settings.getAccessLevel() == 2;
                }
            } catch (TwitterException e) {
                Log.w("TwitterMediaSharingManager", e.getMessage(), e);
                clearCredentials(context);
            }
        }

        return success;
    }

    public boolean hasCredentials() {
        return !StreamUtils.isEmpty(accessToken)
                && !StreamUtils.isEmpty(accessTokenSecret);
    }

    public String getScreenName() {
        return screenName;
    }

    private RateLimitStatusListener rateLimitListener = new RateLimitStatusListener() {
        @Override
        public void onRateLimitReached(RateLimitStatusEvent event) {
            rateLimitStatus = event.getRateLimitStatus();
        }

        @Override
        public void onRateLimitStatus(RateLimitStatusEvent event) {
            rateLimitStatus = event.getRateLimitStatus();
        }
    };
}
