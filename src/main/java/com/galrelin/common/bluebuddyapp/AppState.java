/*
 * Holds one process-wide session with the web service for a concrete subclass that assigns
 * instance. Every request is built with createRequest or createPost and sent with
 * LoginResult.send. Each request kind has its own pending-callback field: a call fills it, or
 * returns false when it is already set, and the reply listener empties it before calling back, so
 * the next call of that kind can start. A successful login writes the session fields that the
 * getters read and tells every login listener; logout clears those fields at once, without waiting
 * for the server's reply.
 */
package com.galrelin.common.bluebuddyapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.comm.DiveLogResponse;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.licensing.camera.CameraLicense;
import com.galrelin.common.licensing.divepal.DivePalTier;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.RequestParam;
import com.galrelin.common.networking.ResponseListener;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.AccountService;
import com.galrelin.common.networking.login.LoginListener;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.serialize.json.JsonDeserializer;
import com.galrelin.common.util.CalendarDate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's link to the vendor's web service: the session of the logged-in user, login,
 * registration and password reset, and the requests each app adds. Each request kind takes one
 * call at a time: a call made while one of its kind is pending returns false.
 */
public abstract class AppState implements AccountService, Billing.BillingCallback {

	/**
	 * Assigned only by a subclass; until then getInstance returns null.
	 */
	protected static AppState instance;

	protected String mobileAppId;
	protected int userId;

	/**
	 * Null until setContext runs; getServerUrl and isAvailable use it, so setContext has to come
	 * first.
	 */
	private Context context;
	private boolean loggedIn;
	private boolean deviceLogin;
	private String username;
	private String sessionToken;
	private DivePalTier divePalTier = DivePalTier.None;
	private long divePalExpiration;
	/**
	 * Called in the order they were added, once for every login reply.
	 */
	private final List<LoginListener> loginListeners = new ArrayList<LoginListener>();

	/**
	 * One pending slot per request kind. Each is non-null while a request of that kind waits for
	 * its reply, and a second call of that kind returns false while it is set.
	 */
	private ResultCallback<LoginResult> loginCallback;
	private ResultCallback<LoginResult> deviceLoginCallback;
	private ResultCallback<LoginResult> logoutCallback;
	private ResultCallback<String> registerCallback;
	private ResultCallback<String> resetCallback;
	private ResultCallback<DiveSite> siteCallback;

	/** The instance the app made; this class can't make one itself. */
	public static AppState getInstance() {
		return instance;
	}

	/** The application, whose preferences and resources name the server. */
	public void setContext(Context context) {
		// Only the application context is kept, so the caller's activity is not held after it
		// finishes.
		this.context = context.getApplicationContext();
	}

	/** The base URL of the web service (ends with a slash): the setting server_url, else the app's default. */
	@Override
	public String getServerUrl() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("server_url", context.getString(R.string.server_url));
	}

	@Override
	public boolean isAvailable() {
		// getActiveNetworkInfo returns null when there is no network, which counts as unavailable,
		// as does a network that is still connecting.
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public void addLoginListener(LoginListener listener) {
		loginListeners.add(listener);
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/** True while the session came from a login with device. */
	public boolean isDeviceLogin() {
		return deviceLogin;
	}

	public String getUsername() {
		return username;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public int getUserId() {
		return userId;
	}

	public DivePalTier getDivePalLicenseTier() {
		return divePalTier;
	}

	public long getDivePalExpiration() {
		return divePalExpiration;
	}

	/** The camera licence of the session; an app that reads one from the login reply returns it. */
	public CameraLicense getCameraLicenseCopy() {
		return null;
	}

	/** Called while the login reply is read, for an app's own licence fields. */
	protected void parseCameraLicense(SerializeReader reader) {
	}

	public abstract boolean requestNotLoggedInLicenses(String deviceId, ResultCallback<List<LoginResult>> callback);

	public abstract boolean requestNotLoggedInSdccLicenses(String deviceId, ResultCallback<List<LoginResult>> callback);

	public abstract boolean requestDiveLogs(DiveLogFilter filter, ResultCallback<DiveLogResponse> callback);

	/** A request to the path with the given parameters (may be null) whose reply goes to listener. */
	protected HttpRequest createRequest(String path, List<RequestParam> params, ResponseListener listener) {
		// Parameters keep their list order; a null list adds none, and the caller can still add
		// more afterwards.
		HttpRequest request = new HttpRequest();
		request.setUrl(path);
		if (params != null) {
			for (RequestParam param : params) {
				request.addParam(param);
			}
		}
		request.setResponseListener(listener);
		return request;
	}

	private HttpRequest createPost(String path, ResponseListener listener, String... namesAndValues) {
		HttpRequest request = createRequest(path, null, listener);
		// Arguments must come in pairs, names at even indices and values at odd ones: ("email", e)
		// adds one POST parameter, email=e.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			request.addParam(namesAndValues[i], namesAndValues[i + 1], RequestParam.HttpMethod.POST);
		}
		return request;
	}

	/** The "error" of a reply, or null when it has none. */
	private static String readError(SerializeReader reader) {
		ValueHolder<String> error = new ValueHolder<String>();
		reader.readString("error", error);
		return error.get();
	}

	private static long parseDate(String date) {
		try {
			// A string that doesn't match the pattern gives 0, so the login still succeeds with a
			// zero expiration instead of throwing.
			return CalendarDate.createFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	@Override
	public boolean login(String username, String hashedpw, String clientId, ResultCallback<LoginResult> result) {
		// A second login before the first reply returns false and sends nothing;
		// LoginReply.takeCallback frees the slot.
		if (loginCallback != null)
			return false;
		loginCallback = result;
		// The listener keeps the name and hashed password so that a good reply can pass them to
		// saveCredentials.
		LoginResult.send(createPost("mobile/divePAL/user/login", new LoginReply(username, hashedpw, false),
				"username", username, "password", hashedpw, "client_id", clientId));
		return true;
	}

	@Override
	public boolean loginWithDevice(String username, String hashedpw, String deviceId, ResultCallback<LoginResult> result) {
		if (deviceLoginCallback != null)
			return false;
		deviceLoginCallback = result;
		// Same flow as login but with its own slot, so a plain login and a device login can both
		// be pending.
		LoginResult.send(createPost("mobile/divePAL/user/loginWithDevice", new LoginReply(username, hashedpw, true),
				"username", username, "password", hashedpw, "device_id", deviceId));
		return true;
	}

	/**
	 * Reads a login reply: {"login":{"session","user_id","access_level","expiration_date", app
	 * fields}} or {"error":code}. Every reply goes to the login listeners; a good one also has them
	 * save the credentials.
	 */
	private class LoginReply implements ResponseListener {
		private final String name;
		private final String hashedPassword;
		/**
		 * Chooses which pending slot the reply empties, and becomes deviceLogin on success.
		 */
		private final boolean device;

		LoginReply(String name, String hashedPassword, boolean device) {
			this.name = name;
			this.hashedPassword = hashedPassword;
			this.device = device;
		}

		private ResultCallback<LoginResult> takeCallback() {
			// Reads and clears the slot together, so the callback runs once and may itself start
			// another request of the same kind.
			ResultCallback<LoginResult> callback = device ? deviceLoginCallback : loginCallback;
			if (device)
				deviceLoginCallback = null;
			else
				loginCallback = null;
			return callback;
		}

		@Override
		public void onSuccess(String response) {
			SerializeReader reader = new JsonDeserializer(response);
			LoginResult result = new LoginResult();
			// The error is read first but doesn't decide the outcome: a reply with a login object
			// counts as a success even if it also carries an error.
			String error = readError(reader);
			if (reader.has("login")) {
				ValueHolder<String> session = new ValueHolder<String>();
				ValueHolder<Integer> id = new ValueHolder<Integer>();
				ValueHolder<Integer> level = new ValueHolder<Integer>();
				ValueHolder<String> expiration = new ValueHolder<String>();
				reader.readString("session", session);
				reader.readInt("user_id", id);
				reader.readInt("access_level", level);
				reader.readString("expiration_date", expiration);
				parseCameraLicense(reader);
				// parseCameraLicense runs before close, so a subclass reads its licence fields
				// from the same reply.
				reader.close();

				result.valid = true;
				result.accessLevel = level.get();
				result.expiration = parseDate(expiration.get());
				loggedIn = true;
				deviceLogin = device;
				username = name;
				sessionToken = session.get();
				userId = id.get();
				// The tier comes from the access level; the expiration goes both into the result
				// and into the session fields.
				divePalTier = DivePalTier.decode(result.accessLevel);
				divePalExpiration = result.expiration;
			} else if (error == null) {
				error = "Invalid response from server";
			}

			// Listeners run before the caller's callback, so they already see the new session
			// state when the caller is told.
			for (LoginListener listener : loginListeners) {
				listener.onLoggedIn(result);
				if (result.valid)
					listener.saveCredentials(name, hashedPassword);
			}
			ResultCallback<LoginResult> callback = takeCallback();
			if (result.valid)
				callback.onResult(result);
			else
				callback.onError(error);
		}

		@Override
		public void onError(String error) {
			// A transport failure reaches only the caller, not the login listeners, and leaves the
			// session fields unchanged.
			takeCallback().onError(error);
		}
	}

	/** Ends the session here at once, and on the server. */
	public boolean logout(ResultCallback<LoginResult> result) {
		if (logoutCallback != null)
			return false;
		logoutCallback = result;
		// The session token goes into the request here, before the fields below clear it.
		HttpRequest request = createPost("mobile/divePAL/user/logout", new ResponseListener() {
			@Override
			public void onSuccess(String response) {
				// The slot is cleared before calling back, so the callback may start another
				// logout.
				ResultCallback<LoginResult> callback = logoutCallback;
				logoutCallback = null;
				String error = readError(new JsonDeserializer(response));
				if (error == null)
					callback.onResult(new LoginResult());
				else
					callback.onError(error);
			}

			@Override
			public void onError(String error) {
				ResultCallback<LoginResult> callback = logoutCallback;
				logoutCallback = null;
				callback.onError(error);
			}
		}, "session", sessionToken);
		// The local session ends before the server answers, so the app is logged out even when the
		// request fails; the callback only reports the server's answer.
		loggedIn = false;
		deviceLogin = false;
		username = null;
		sessionToken = null;
		userId = 0;
		divePalTier = DivePalTier.None;
		divePalExpiration = 0;
		LoginResult.send(request);
		return true;
	}

	/** Replies {"result":...} or {"error":code}; the code goes to onError. */
	private class MessageReply implements ResponseListener {
		/**
		 * True uses registerCallback and false uses resetCallback.
		 */
		private final boolean register;

		MessageReply(boolean register) {
			this.register = register;
		}

		private ResultCallback<String> takeCallback() {
			ResultCallback<String> callback = register ? registerCallback : resetCallback;
			if (register)
				registerCallback = null;
			else
				resetCallback = null;
			return callback;
		}

		@Override
		public void onSuccess(String response) {
			SerializeReader reader = new JsonDeserializer(response);
			String error = readError(reader);
			ValueHolder<String> message = new ValueHolder<String>();
			// A reply without a result key counts as malformed only when it also has no error.
			if (error == null && !reader.readString("result", message))
				error = "Invalid response from server";
			if (error == null)
				takeCallback().onResult(message.get());
			else
				takeCallback().onError(error);
		}

		@Override
		public void onError(String error) {
			takeCallback().onError(error);
		}
	}

	@Override
	public boolean register(String username, String hashedpw, String email, String firstName,
			String lastName, ResultCallback<String> result) {
		if (registerCallback != null)
			return false;
		registerCallback = result;
		// Sends five POST fields. The callback gets the reply's result text, and no session fields
		// change, so registering does not log in.
		LoginResult.send(createPost("mobile/divePAL/user/register", new MessageReply(true),
				"username", username, "password", hashedpw, "email", email,
				"first_name", firstName, "last_name", lastName));
		return true;
	}

	@Override
	public boolean requestPasswordReset(String email, ResultCallback<String> result) {
		if (resetCallback != null)
			return false;
		resetCallback = result;
		// Shares MessageReply with register and differs only in its flag, so each reply empties
		// its own slot.
		LoginResult.send(createPost("mobile/divePAL/user/resetPassword", new MessageReply(false), "email", email));
		return true;
	}

	/** A site by its server id; its position only with includeGps. Replies {"site":{...}} or {"error":code}. */
	public boolean fetchSite(String id, boolean includeGps, ResultCallback<DiveSite> callback) {
		if (siteCallback != null)
			return false;
		siteCallback = callback;
		HttpRequest request = createRequest("mobile/divePAL/user/site", null, siteListener);
		// Unlike the POST requests, id and gps go as GET parameters; gps is sent as 1 or 0.
		request.addParam("id", id, RequestParam.HttpMethod.GET);
		request.addParam("gps", includeGps ? "1" : "0", RequestParam.HttpMethod.GET);
		LoginResult.send(request);
		return true;
	}

	/**
	 * One listener serves every site request. This works because siteCallback allows only one site
	 * request at a time, so each reply belongs to the one pending.
	 */
	private ResponseListener siteListener = new ResponseListener() {
		@Override
		public void onSuccess(String response) {
			ResultCallback<DiveSite> callback = siteCallback;
			siteCallback = null;
			SerializeReader reader = new JsonDeserializer(response);
			DiveSite site = new DiveSite();
			// A reply without a site object is an error: the server's code when it sent one, else
			// a fixed message.
			if (reader.readObject("site", site))
				callback.onResult(site);
			else
				callback.onError(readError(reader) != null ? readError(reader) : "Invalid response from server");
		}

		@Override
		public void onError(String error) {
			ResultCallback<DiveSite> callback = siteCallback;
			siteCallback = null;
			callback.onError(error);
		}
	};
}
