// Stand-in for Twitter (OAuth 1.0a sign-in whose authorize page grants at once, the account settings,
// the user, and a status with media, which it keeps) and for the DSO cloud's log upload, which keeps the
// logs of logged-in sessions. Served by the vendor web service stand-in (VendorServer) on the same port.
package com.galrelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Twitter under {@code twitter/}: {@code oauth/request_token}, {@code oauth/authorize} (redirects to
 * the callback with a verifier), {@code oauth/access_token}, and for an issued access token
 * {@code 1.1/account/settings.json}, {@code 1.1/account/verify_credentials.json} and
 * {@code 1.1/statuses/update_with_media.json}; statuses go to {@code <data>/twitter/<n>.txt}, their
 * media to {@code <data>/twitter/<n>.media}. DSO: {@code mobile/dsocloud/upload} keeps each upload
 * as {@code <data>/dso/<n>.properties}.
 */
public class ShareEndpoints {
	private static final int RATE_LIMIT = 180;
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final File data;
	/** Request token -> [secret, callback, verifier once authorized]. */
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	/** Access token -> [secret, screen name, calls made]. */
	private final Map<String, String[]> accessTokens = new HashMap<String, String[]>();

	private ShareEndpoints(File data) {
		this.data = data;
	}

	public static void register(VendorServer vendor, HttpServer server, File data, Predicate<String> loggedIn) {
		ShareEndpoints endpoints = new ShareEndpoints(data);
		server.createContext("/twitter/", endpoints::twitter);
		vendor.route("mobile/dsocloud/upload", params -> endpoints.dsoUpload(params, loggedIn));
	}

	private synchronized String dsoUpload(Map<String, String> params, Predicate<String> loggedIn) throws IOException {
		if (!loggedIn.test(params.getOrDefault("session", "")))
			return "{\"error\":\"not_logged_in\"}";
		if (params.getOrDefault("log", "").isEmpty())
			return "{\"error\":\"no_log\"}";
		File folder = new File(data, "dso");
		folder.mkdirs();
		String id = String.valueOf(folder.list().length + 1);
		Properties upload = new Properties();
		upload.putAll(params);
		upload.remove("session");
		try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties"))) {
			upload.store(out, "DSO cloud upload");
		}
		return "{\"result\":\"" + id + "\"}";
	}

	/** The OAuth parameters of the Authorization header. */
	private static Map<String, String> oauth(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		Matcher m = OAUTH_PARAM.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		while (m.find())
			params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized void twitter(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/twitter/".length());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		// Neither the HTTP method nor the OAuth signature, consumer key, nonce or timestamp is
		// checked; Twitter refuses a request whose signature doesn't verify.
		Map<String, String> oauth = oauth(exchange);
		String token = oauth.getOrDefault("oauth_token", "");
		if (path.equals("oauth/request_token")) {
			String issued = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
			requestTokens.put(issued, new String[] { secret, oauth.get("oauth_callback"), null });
			reply(exchange, 200, "text/plain", "oauth_token=" + issued + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		} else if (path.equals("oauth/authorize") && requestTokens.containsKey(VendorServer.form(exchange.getRequestURI().getRawQuery()).get("oauth_token"))) {
			String issued = VendorServer.form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			String[] request = requestTokens.get(issued);
			request[2] = UUID.randomUUID().toString();
			exchange.getResponseHeaders().set("Location", request[1] + "?oauth_token=" + issued + "&oauth_verifier=" + request[2]);
			reply(exchange, 302, "text/plain", "");
		} else if (path.equals("oauth/access_token") && requestTokens.containsKey(token)
				&& oauth.getOrDefault("oauth_verifier", "").equals(requestTokens.get(token)[2])) {
			requestTokens.remove(token);
			String issued = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
			// Each access token gets a new name, diver1, diver2 and so on, so signing in again
			// gives another account, not the same user.
			String name = "diver" + (accessTokens.size() + 1);
			accessTokens.put(issued, new String[] { secret, name, "0" });
			reply(exchange, 200, "text/plain", "oauth_token=" + issued + "&oauth_token_secret=" + secret + "&screen_name=" + name);
		} else if (path.startsWith("1.1/") && accessTokens.containsKey(token)) {
			String[] account = accessTokens.get(token);
			int calls = Integer.parseInt(account[2]) + 1;
			account[2] = String.valueOf(calls);
			// The user id is the name's hash cut to 16 bits, 0 to 65535, not a Twitter id.
			String user = "{\"id\":" + (account[1].hashCode() & 0xffff) + ",\"name\":\"" + account[1] + "\",\"screen_name\":\"" + account[1] + "\"}";
			exchange.getResponseHeaders().set("X-Access-Level", "read-write");
			exchange.getResponseHeaders().set("X-Rate-Limit-Limit", String.valueOf(RATE_LIMIT));
			// Calls count over the token's whole life and never reset; at zero remaining the call
			// still succeeds, where Twitter answers 429, and the reset is always 900 seconds from
			// now.
			exchange.getResponseHeaders().set("X-Rate-Limit-Remaining", String.valueOf(Math.max(0, RATE_LIMIT - calls)));
			exchange.getResponseHeaders().set("X-Rate-Limit-Reset", String.valueOf(System.currentTimeMillis() / 1000 + 900));
			if (path.equals("1.1/account/settings.json")) {
				reply(exchange, 200, "application/json", "{\"screen_name\":\"" + account[1] + "\",\"language\":\"en\",\"allow_dms_from\":\"following\","
						+ "\"sleep_time\":{\"enabled\":false,\"start_time\":null,\"end_time\":null}}");
			} else if (path.equals("1.1/account/verify_credentials.json")) {
				reply(exchange, 200, "application/json", user);
			} else if (path.equals("1.1/statuses/update_with_media.json")) {
				// The text in the answer is always empty rather than the posted status.
				reply(exchange, 200, "application/json", "{\"id\":" + keepStatus(exchange, body.toByteArray())
						+ ",\"text\":\"\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\",\"user\":" + user + "}");
			} else {
				reply(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
			}
		} else {
			reply(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
	}

	/** Keeps the status text and media of a multipart post; returns the status's number. */
	private int keepStatus(HttpExchange exchange, byte[] body) throws IOException {
		File folder = new File(data, "twitter");
		folder.mkdirs();
		// Status ids count the kept .txt files from 1; parts other than status and media[] are
		// dropped.
		int id = folder.list((dir, name) -> name.endsWith(".txt")).length + 1;
		String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (start < 0)
				continue;
			String headers = part.substring(0, start);
			String text = part.substring(start + 4);
			byte[] value = text.substring(0, text.endsWith("\r\n") ? text.length() - 2 : text.length()).getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"status\""))
				Files.write(new File(folder, id + ".txt").toPath(), value);
			else if (headers.contains("name=\"media[]\""))
				Files.write(new File(folder, id + ".media").toPath(), value);
		}
		return id;
	}
}
