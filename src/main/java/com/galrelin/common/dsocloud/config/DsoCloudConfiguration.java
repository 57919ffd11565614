/*
 * Sends one dive log to the cloud as a share step: share serializes the header to JSON, posts it
 * with the session token, the device id stored on the header and five scientific-setting
 * preferences, and routes the reply to the ShareCallback on the main thread. setCallback must come
 * before share, because both reply paths call the callback. The account may be given as null at
 * construction and is then looked up on the first share.
 */
package com.galrelin.common.dsocloud.config;

import android.app.Activity;
import android.content.Context;

import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.share.ShareCallback;
import com.galrelin.common.divelog.share.ShareHandler;
import com.galrelin.common.dsocloud.account.DsoCloudAccount;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.RequestParam;
import com.galrelin.common.networking.ResponseListener;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.serialize.json.JsonDeserializer;
import com.galrelin.common.serialize.json.JsonSerializer;

/**
 * Uploads a log to the DSO cloud with the account's session, together with the AAUS defaults of
 * the scientific settings. The reply is {"result":...} or {"error":...}.
 */
public class DsoCloudConfiguration implements ShareHandler {
	/**
	 * Not final, because share fills it from getCurrent when construction happened with null.
	 */
	private DsoCloudAccount account;
	private final Context context;
	private ShareCallback callback;

	public DsoCloudConfiguration(DsoCloudAccount account, Context context) {
		this.account = account;
		this.context = context;
	}

	@Override
	public void setCallback(ShareCallback callback) {
		this.callback = callback;
	}

	@Override
	public void attach(Activity activity) {
		// the upload shows nothing of its own: its outcome goes to the callback
	}

	@Override
	public void share(DiveLogHeader header) {
		// made at start before any login: takes the account once there is one
		if (account == null) account = DsoCloudAccount.getCurrent();
		JsonSerializer log = new JsonSerializer();
		// writeFields fills the serializer with the header's fields, and its text is sent as the
		// log form field below.
		header.writeFields(log);

		HttpRequest request = new HttpRequest();
		request.setUrl("mobile/dsocloud/upload");
		// Every parameter uses POST, so HttpRequest sends them all form-encoded in the body and
		// the URL is the server URL plus this path.
		request.addParam("session", account.getSessionToken(), RequestParam.HttpMethod.POST);
		request.addParam("device_id", header.getProperty("bb_device_id"), RequestParam.HttpMethod.POST);
		request.addParam("purpose", AppPreferences.getAausPurpose(context), RequestParam.HttpMethod.POST);
		request.addParam("mode", AppPreferences.getAausMode(context), RequestParam.HttpMethod.POST);
		request.addParam("gas", AppPreferences.getAausGas(context), RequestParam.HttpMethod.POST);
		request.addParam("planning", AppPreferences.getAausPlanning(context), RequestParam.HttpMethod.POST);
		request.addParam("environment", AppPreferences.getAausEnvironment(context), RequestParam.HttpMethod.POST);
		request.addParam("log", log.toString(), RequestParam.HttpMethod.POST);
		request.setResponseListener(new ResponseListener() {
			@Override
			public void onSuccess(String response) {
				ValueHolder<String> error = new ValueHolder<String>();
				// When readString finds an error string, that text goes to showShareError; any
				// other reply counts as success. For {"error":"x"} the callback receives x.
				if (new JsonDeserializer(response).readString("error", error))
					callback.showShareError(error.get());
				else
					callback.onShareSuccess();
			}

			@Override
			public void onError(String error) {
				// Transport failures and HTTP 400+ replies arrive here as text, such as HTTP 500
				// followed by the reason phrase.
				callback.showShareError(error);
			}
		});
		request.execute(account.getServerUrl());
	}
}
