/*
 * Builds and runs one HTTP call on a background thread. Callers set the relative path, add
 * parameters in order, attach a ResponseListener, a StreamListener or both, and then call execute
 * with the server base. send builds the URL from the DIR and GET parameters, posts the POST ones
 * as a form body and reads the whole reply into memory. deliver or deliverError then posts to the
 * main looper and notifies whichever listeners are set.
 */
package com.galrelin.common.networking;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to a path of the web service. execute runs it on its own thread; the reply or the
 * error goes to the listeners on the main thread. Any POST parameter makes it a POST request.
 */
public class HttpRequest {
	private String url;
	/**
	 * Kept in insertion order, and join walks it once per method, so parameters appear in the URL
	 * and body in the order they were added.
	 */
	private final List<RequestParam> params = new ArrayList<RequestParam>();
	private ResponseListener responseListener;
	private StreamListener streamListener;

	/** The path relative to the server, e.g. "mobile/divePAL/maps/search". */
	public void setUrl(String url) {
		this.url = url;
	}

	public void addParam(RequestParam param) {
		params.add(param);
	}

	public void addParam(String name, String value, RequestParam.HttpMethod method) {
		addParam(new RequestParam(name, value, method));
	}

	public void setResponseListener(ResponseListener listener) {
		responseListener = listener;
	}

	public void setStreamListener(StreamListener listener) {
		streamListener = listener;
	}

	/** Sends the request to the path under serverUrl, which ends with a slash. */
	public void execute(final String serverUrl) {
		// Every call starts a new thread, so executing twice sends the request twice.
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(serverUrl);
			}
		}, "HttpRequest").start();
	}

	private static String encode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * Builds the section for one method. Example: GET a=1 then b="x y" gives a=1&b=x+y, and DIR
	 * q="a b" gives /q/a%20b.
	 */
	private String join(RequestParam.HttpMethod method) throws UnsupportedEncodingException {
		StringBuilder out = new StringBuilder();
		for (RequestParam param : params) {
			if (param.method != method)
				continue;
			// URLEncoder turns spaces into +, which a path keeps literally, so DIR values replace
			// it with %20; names are not rewritten.
			if (method == RequestParam.HttpMethod.DIR)
				out.append('/').append(encode(param.name)).append('/').append(encode(param.value).replace("+", "%20"));
			else
				out.append(out.length() > 0 ? "&" : "").append(encode(param.name)).append('=').append(encode(param.value));
		}
		return out.toString();
	}

	private void send(String serverUrl) {
		try {
			String query = join(RequestParam.HttpMethod.GET);
			String form = join(RequestParam.HttpMethod.POST);
			// The order is base, path, DIR segments, and then the query only when it is not empty.
			URL address = new URL(serverUrl + url + join(RequestParam.HttpMethod.DIR)
					+ (query.isEmpty() ? "" : "?" + query));
			HttpURLConnection connection = (HttpURLConnection) address.openConnection();
			try {
				// Without POST parameters the connection keeps its default GET method and writes
				// no body.
				if (!form.isEmpty()) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form.getBytes(StandardCharsets.UTF_8));
					out.close();
				}
				int code = connection.getResponseCode();
				// Status 400 and above becomes an error such as HTTP 404 followed by the reason
				// phrase, and the body is not read.
				if (code >= 400) {
					deliverError("HTTP " + code + " " + connection.getResponseMessage());
					return;
				}
				deliver(readAll(connection.getInputStream()));
			} finally {
				// Runs on every path, including the early return for an error status.
				connection.disconnect();
			}
		} catch (IOException e) {
			// Malformed URLs and network failures arrive here as the exception's toString text.
			deliverError(e.toString());
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads 4096-byte chunks until read returns -1.
		byte[] buffer = new byte[0x1000];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private void deliver(final byte[] body) {
		// Both listeners get the same bytes on the main thread, one as UTF-8 text and the other as
		// a fresh stream.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (responseListener != null)
					responseListener.onSuccess(new String(body, StandardCharsets.UTF_8));
				if (streamListener != null)
					streamListener.onStream(new ByteArrayInputStream(body));
			}
		});
	}

	private void deliverError(final String error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (responseListener != null)
					responseListener.onError(error);
				if (streamListener != null)
					streamListener.onError(error);
			}
		});
	}
}
