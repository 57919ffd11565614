/*
 * Runs the two OAuth steps on AsyncTasks. onCreate builds one signpost consumer and provider and
 * starts RequestTokenTask. The later callback intent, arriving in onNewIntent, starts
 * AccessTokenTask with the same pair. Sharing the pair matters because the consumer keeps the
 * request token between the two steps, and the final token and secret are saved in CameraPrefs.
 */
package com.galrelin.common.camera.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.R;

/*
 * Runs the Twitter OAuth flow: retrieves a request token, opens the authorization page in a
 * browser and, once called back through the 'x-oauthflow-twitter' scheme, retrieves and stores
 * the access token.
 */
public class PrepareTwitterOauthActivity extends AppCompatActivity {

	private OAuthConsumer consumer;
	private OAuthProvider provider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_prep);
		
		// create OAuth consumer and provider for Twitter
	    try {
	    	this.consumer = new oauth.signpost.basic.DefaultOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", 
	    			"YOUR_TWITTER_CONSUMER_SECRET");
	    	// The endpoint base comes from the stored twitter_oauth_url preference, falling back
	    	// to a string resource, and each path is appended directly. The base must therefore
	    	// end in a slash; for example, a base ending in /oauth/ gives /oauth/request_token.
	    	String oauthUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("twitter_oauth_url", getString(R.string.twitter_oauth_url));
	    	this.provider = new oauth.signpost.basic.DefaultOAuthProvider(oauthUrl + "request_token",
	    			oauthUrl + "access_token", oauthUrl + "authorize");
	    } catch (Exception e) {
	        Log.e("TwitterOauthActivity", "Error creating consumer / provider", e);
	    }

	    Log.i("TwitterOauthActivity", "Starting task to retrieve request token.");
	    // The task receives the activity as its context and uses it to launch the browser.
	    new RequestTokenTask(this, consumer, provider).execute();
	}

	/**
	 * Called when we receive the special callback from Twitter.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Only the scheme is checked. The task starts and the activity finishes straight away, and
		// the outcome is reported later as a toast from the task.
		AccessTokenTask task = new AccessTokenTask(this, consumer, provider);
		Uri uri = intent.getData();
	    if (uri != null && uri.getScheme().equals("x-oauthflow-twitter")) {
        	 task.execute(uri);
        	 finish();
	    }
	}


	/** 
	 * Retrieves a request token and opens the authorization page in a browser.
	 */
	private class RequestTokenTask extends AsyncTask<Void, Void, Void> {

        /**
         * Log lines from this task are tagged with the task's class name.
         */
        final String tag = getClass().getName();
        
        private Context context;
        private OAuthProvider provider;
        private OAuthConsumer consumer;
        
        public RequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
            this.context = context;
            this.consumer = consumer;
            this.provider = provider;
        }

        // In this step, we're calling the OAuth provider to get a request token, and we're firing
        // an intent to start a new activity to authorize the app
        @Override
		protected Void doInBackground(Void... params) {
			try {
				Log.i(tag, "Retrieving request token from Google servers");
				// The provider fetches a request token, keeps it in the consumer and returns the
				// authorization URL. The callback given here uses the same scheme that onNewIntent
				// checks for.
				final String url = provider.retrieveRequestToken(this.consumer,
                        "x-oauthflow-twitter://callback");
				Log.i(tag, "Popping a browser with the authorize URL : " + url);
				// FLAG_ACTIVITY_NO_HISTORY keeps the browser page out of the back stack once the
				// user leaves it.
				Intent intent = new Intent(Intent.ACTION_VIEW,	Uri.parse(url))
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NO_HISTORY |
							Intent.FLAG_FROM_BACKGROUND);
				
				// open authorization page in browser
				this.context.startActivity(intent);

			} catch (Exception e) {
				// Errors are only logged, so no browser opens and the preparation screen stays
				// shown.
				Log.e(tag, "Error during OAUth retrieve request token", e);
			}

			return null;
		}
	}

    /**
	 * Retrieves the access token with the received verifier and stores it.
	 */
	private class AccessTokenTask extends
			AsyncTask<Uri, Void, Boolean> {
		
		private Context context;
		private OAuthConsumer consumer;
		private OAuthProvider provider;
		
		public AccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
			this.context = context;
			this.consumer = consumer;
			this.provider = provider;
		}

		/**
		 * Retrieve the oauth_verifier, and store the oauth and oauth_token_secret
		 * for future API calls.
		 */
		@Override
		protected Boolean doInBackground(Uri...params) {
			final Uri uri = params[0];
            // The verifier is read from the callback URI's query string.
            final String oauth_verifier = 
            		uri.getQueryParameter("oauth_verifier");
            
            Boolean success = false;
             
            try {
				// The request token held in consumer and the verifier are exchanged for the access
				// token, which the provider stores back into consumer.
				provider.retrieveAccessToken(consumer, oauth_verifier);
								
				// The values are saved first and then read back, so consumer ends up set from
				// exactly what CameraPrefs stored.
				CameraPrefs.setTwitterToken(consumer.getToken(), context);
				CameraPrefs.setTwitterSecret(consumer.getTokenSecret(), context);
				final String token = CameraPrefs.getTwitterToken(context);
				final String secret = CameraPrefs.getTwitterSecret(context);
				
				consumer.setTokenWithSecret(token, secret);
				
				Log.i("TwitterOauthActivity", "OAuth - Access Token Retrieved");
				
				success = true;
			} catch (Exception e) {
				Log.e("TwitterOauthActivity", "OAuth - Access Token Retrieval Error", e);
			}
            
			// This stays false if any step throws, which selects the failure toast.
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			showResult(success);
		}

		private void showResult(Boolean success) {
			Toast toast;
			// This runs on the UI thread after doInBackground, using the context of the activity
			// that started the task.
			if (success) {
				toast = Toast.makeText(context, 
						context.getString(R.string.toast_twitter_oauth_success), 
						Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(context, 
						context.getString(R.string.toast_twitter_oauth_failure), 
						Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
	}
}
