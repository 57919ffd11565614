// Stand-in for the vendor's web service, which can't be had here: login, login with device, logout,
// registration, password reset, the dive-log list and sites, licence requests and the purchase check.
// Licence requests always find no licence and the purchase check always refuses.
package com.galrelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain HTTP server on 127.0.0.1: {@code java com.galrelin.stubs.VendorServer <port> <data folder>}.
 * Users are kept in {@code <data>/users.properties} (name = hashed password, e-mail, first name,
 * last name, id; tab separated), sessions in memory. Dive logs are the JSON objects in
 * {@code <data>/logs/*.json}, shown to logged-in sessions; sites are the properties files
 * {@code <data>/sites/<id>.properties} (name, country, state, latitude, longitude, ...).
 * Password reset messages go to {@code <data>/outbox/}. Replies are JSON as the app reads them.
 */
public class VendorServer {
	private static final int LOGS_PER_PAGE = 20;

	private final HttpServer server;
	private final File data;
	private final Properties users = new Properties();
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** The paths asked for, in order. */
	public final List<String> asked = new CopyOnWriteArrayList<String>();

	public VendorServer(int port, File data) throws IOException {
		this.data = data;
		data.mkdirs();
		File file = new File(data, "users.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				users.load(in);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ShareEndpoints.register(this, server, data, session -> { synchronized (this) { return sessions.containsKey(session); } });
		route("mobile/divePAL/user/login", this::login);
		route("mobile/divePAL/user/loginWithDevice", this::login);
		route("mobile/divePAL/user/logout", this::logout);
		route("mobile/divePAL/user/register", this::register);
		route("mobile/divePAL/user/resetPassword", this::resetPassword);
		route("mobile/divePAL/user/logs", this::logs);
		route("mobile/divePAL/user/site", this::site);
		route("mobile/divePAL/sites/search", this::searchSites);
		route("mobile/divePAL/user/NotLoggedInLicense.php", this::noLicenses);
		route("mobile/divePAL/user/NotLoggedInSDCCLicense.php", this::noLicenses);
		route("mobile/iDiveComputer/AndroidInAppPurchase.php", this::purchaseCheck);
		MapEndpoints.register(server);
	}

	/** A request's parameters (query and form) go to the handler; its reply is sent as the body. */
	public interface Handler {
		String handle(Map<String, String> params) throws IOException;
	}

	/** Serves path (relative, as the app writes it) with the handler. */
	public void route(String path, final Handler handler) {
		server.createContext("/" + path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				int status = 200;
				asked.add(path);
				try {
					body = handler.handle(params(exchange)).getBytes(StandardCharsets.UTF_8);
				} catch (IOException | RuntimeException e) {
					status = 500;
					body = e.toString().getBytes(StandardCharsets.UTF_8);
				}
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(body.toString("UTF-8")));
		return params;
	}

	/** The name=value pairs of a query or form body, decoded. */
	static Map<String, String> form(String text) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			String[] parts = pair.split("=", 2);
			params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	static String quote(String text) {
		return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String error(String code) {
		return "{\"error\":" + quote(code) + "}";
	}

	private static boolean missing(Map<String, String> params, String... names) {
		for (String name : names) {
			if (params.get(name) == null || params.get(name).isEmpty())
				return true;
		}
		return false;
	}

	/** The user's fields: hashed password, e-mail, first name, last name, id; null if unknown. */
	private String[] user(String name) {
		String entry = users.getProperty(name);
		return entry != null ? entry.split("\t", -1) : null;
	}

	private synchronized String login(Map<String, String> params) {
		String[] user = user(params.getOrDefault("username", ""));
		if (user == null || !user[0].equals(params.get("password")))
			return error("invalid_login");
		String session = UUID.randomUUID().toString();
		sessions.put(session, params.get("username"));
		// no licences: access level and camera licence level 0, no expiry
		return "{\"login\":{\"session\":" + quote(session) + ",\"user_id\":" + user[4]
				+ ",\"access_level\":0,\"expiration_date\":\"\",\"camera_license_level\":0,\"camera_license_expiration_date\":\"\"}}";
	}

	private synchronized String logout(Map<String, String> params) {
		return sessions.remove(params.getOrDefault("session", "")) != null ? "{\"result\":\"ok\"}" : error("not_logged_in");
	}

	private synchronized String register(Map<String, String> params) throws IOException {
		String name = params.get("username");
		if (missing(params, "username", "password", "email", "first_name", "last_name"))
			return error("all_fields_required");
		if (name.length() < 6 || name.length() > 20)
			return error("username_bad_length");
		if (users.containsKey(name))
			return error("username_taken");
		for (String other : users.stringPropertyNames()) {
			if (user(other)[1].equalsIgnoreCase(params.get("email")))
				return error("email_in_use");
		}
		users.setProperty(name, String.join("\t", params.get("password"), params.get("email"),
				params.get("first_name"), params.get("last_name"), String.valueOf(users.size() + 1)));
		try (OutputStream out = new FileOutputStream(new File(data, "users.properties"))) {
			users.store(out, "registered users");
		}
		return "{\"result\":\"ok\"}";
	}

	private synchronized String resetPassword(Map<String, String> params) throws IOException {
		for (String name : users.stringPropertyNames()) {
			if (user(name)[1].equalsIgnoreCase(params.getOrDefault("email", ""))) {
				File outbox = new File(data, "outbox");
				outbox.mkdirs();
				Files.write(new File(outbox, UUID.randomUUID() + ".txt").toPath(), ("To: " + user(name)[1]
						+ "\nA new password for " + name + " can be set with the code " + UUID.randomUUID() + "\n")
						.getBytes(StandardCharsets.UTF_8));
				return "{\"result\":\"ok\"}";
			}
		}
		return error("unknown_email");
	}

	/** The held logs by file name, a page (from 1) at a time, for a logged-in session. */
	private String logs(Map<String, String> params) throws IOException {
		synchronized (this) {
			if (!sessions.containsKey(params.getOrDefault("session", "")))
				return error("not_logged_in");
		}
		File[] files = new File(data, "logs").listFiles((dir, name) -> name.endsWith(".json"));
		List<File> logs = files != null ? Arrays.asList(files) : new ArrayList<File>();
		logs.sort(null);
		int pages = (logs.size() + LOGS_PER_PAGE - 1) / LOGS_PER_PAGE;
		int page = Integer.parseInt(params.getOrDefault("page", "1"));
		StringBuilder out = new StringBuilder("{\"userLogList\":{\"totalPages\":" + pages + ",\"userLog\":[");
		for (int i = (page - 1) * LOGS_PER_PAGE; i >= 0 && i < Math.min(logs.size(), page * LOGS_PER_PAGE); i++) {
			out.append(i % LOGS_PER_PAGE > 0 ? "," : "").append(new String(Files.readAllBytes(logs.get(i).toPath()), StandardCharsets.UTF_8));
		}
		return out.append("]}}").toString();
	}

	/** A held site as {"server_id":id, its fields as text}; its position only with gps. */
	private String siteJson(File file, boolean gps) throws IOException {
		Properties site = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			site.load(in);
		}
		StringBuilder out = new StringBuilder("{\"server_id\":" + quote(file.getName().replace(".properties", "")));
		for (String key : site.stringPropertyNames()) {
			if (!gps && (key.equals("latitude") || key.equals("longitude")))
				continue;
			out.append(",").append(quote(key)).append(":").append(quote(site.getProperty(key)));
		}
		return out.append("}").toString();
	}

	/** {"site":{...}}, with the position for gps=1. */
	private String site(Map<String, String> params) throws IOException {
		String id = params.getOrDefault("id", "");
		File file = new File(new File(data, "sites"), id + ".properties");
		if (id.isEmpty() || id.contains("/") || !file.exists())
			return error("unknown_site");
		return "{\"site\":" + siteJson(file, "1".equals(params.get("gps"))) + "}";
	}

	/** {"sites":{"site":[...]}}: the held sites whose name holds the text, with their position. */
	private String searchSites(Map<String, String> params) throws IOException {
		String text = params.getOrDefault("name", "").toLowerCase();
		File[] files = new File(data, "sites").listFiles((dir, name) -> name.endsWith(".properties"));
		StringBuilder out = new StringBuilder("{\"sites\":{\"site\":[");
		for (File file : files != null ? files : new File[0]) {
			Properties site = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				site.load(in);
			}
			if (site.getProperty("name", "").toLowerCase().contains(text))
				out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(siteJson(file, true));
		}
		return out.append("]}}").toString();
	}

	private String noLicenses(Map<String, String> params) {
		return "{\"licenses\":{\"license\":[]}}";
	}

	/** 400 without the parameters, else 2: the signature is never found valid. */
	private String purchaseCheck(Map<String, String> params) {
		return missing(params, "signedData", "productIdentifier", "udid") ? "400" : "2";
	}

	public static void main(String[] args) throws IOException {
		VendorServer server = new VendorServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Vendor web service stand-in on http://127.0.0.1:" + server.getPort() + "/");
	}
}
