/*
 * Builds HttpRequest objects for the web service's log list and site search, with every parameter
 * sent as GET and the caller's listener set to take the reply.
 */
package com.galrelin.common.divelog.comm;

import android.util.Pair;

import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.RequestParam;
import com.galrelin.common.networking.ResponseListener;

/**
 * Requests to the web service's dive log and site lists.
 */
public class DiveLogComm {

	/**
	 * The page of logs the filter asks for, for the logged-in user. The reply is {"userLogList":
	 * {"totalPages": n, "userLog": [logs]}}.
	 */
	public static HttpRequest createRequest(DiveLogFilter filter, ResponseListener listener) {
		HttpRequest request = new HttpRequest();
		request.setUrl("mobile/divePAL/user/logs");
		// The session token is read when the request is built, so a login that happens later needs
		// a new request.
		request.addParam("session", AppState.getInstance().getSessionToken(), RequestParam.HttpMethod.GET);
		request.addParam("page", String.valueOf(filter.page), RequestParam.HttpMethod.GET);
		request.addParam("orderBy", filter.orderBy.toString(), RequestParam.HttpMethod.GET);
		request.addParam("order", filter.orderDirection.toString(), RequestParam.HttpMethod.GET);
		for (Pair<DiveLogFilter.FilterType, String> pair : filter.getFilters()) {
			// Each filter becomes a parameter named by its FilterType constant, in the order it
			// was added; a null value is sent empty, so ProfilesOnly goes as ProfilesOnly= with no
			// value.
			request.addParam(pair.first.toString(), pair.second != null ? pair.second : "", RequestParam.HttpMethod.GET);
		}
		request.setResponseListener(listener);
		return request;
	}

	/**
	 * Sites whose name contains the text. The reply is {"sites": {"site": [sites]}}.
	 */
	public static HttpRequest createSiteSearchRequest(String name, ResponseListener listener) {
		HttpRequest request = new HttpRequest();
		request.setUrl("mobile/divePAL/sites/search");
		request.addParam("name", name, RequestParam.HttpMethod.GET);
		request.setResponseListener(listener);
		return request;
	}
}
