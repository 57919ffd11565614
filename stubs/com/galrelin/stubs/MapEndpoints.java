// Stand-in for the map part of the vendor's web service, which can't be had here: map search,
// details, thumbnails, images and store product ids, served from the map files in stubs/maps.
// A priced map's full image and details go only against a purchase receipt, and this stand-in,
// like the purchase check, finds no receipt valid.
package com.galrelin.stubs;

import static com.galrelin.stubs.VendorServer.quote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Each map is {@code <id>.properties} (name, site, state, country, type 0 plain or 1 georeferenced,
 * cost, revision_date, sites: the server ids of its dive sites, geo: NE north, NE east, SW north,
 * SW east, UTM zone, true for north; product_id for a priced map) with its image {@code <id>.png} and
 * thumbnail {@code <id>-thumb.png}. Paths are those the app's server comms ask for.
 */
public class MapEndpoints implements HttpHandler {
	private static final String PATH = "/mobile/divePAL/maps/";

	private final File folder;

	public MapEndpoints(File folder) {
		this.folder = folder;
	}

	/** Serves the maps in stubs/maps on the server. */
	public static void register(HttpServer server) {
		server.createContext(PATH, new MapEndpoints(new File("stubs", "maps")));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getRawPath().substring(PATH.length()).split("/");
		for (int i = 0; i < path.length; i++)
			path[i] = URLDecoder.decode(path[i], "UTF-8");
		exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] body;
		try {
			Properties map = path.length > 1 ? load(path[1]) : null;
			boolean receipt = path.length > 2 && path[2].equals("receipt");
			if (path[0].equals("search"))
				body = search(Arrays.copyOfRange(path, 1, path.length)).getBytes(StandardCharsets.UTF_8);
			else if (map == null)
				throw new IllegalArgumentException("unknown map");
			else if (receipt || (path[0].equals("image") && cost(map) > 0)) {
				// No receipt is found valid, and a priced map's image is had only with one.
				status = 403;
				body = "{\"error\":\"invalid_receipt\"}".getBytes(StandardCharsets.UTF_8);
			} else if (path[0].equals("details"))
				body = ("{\"map\":" + header(path[1], map) + "}").getBytes(StandardCharsets.UTF_8);
			else if (path[0].equals("thumbnail"))
				body = Files.readAllBytes(new File(folder, path[1] + "-thumb.png").toPath());
			else if (path[0].equals("image"))
				body = Files.readAllBytes(new File(folder, path[1] + ".png").toPath());
			else if (path[0].equals("pid"))
				body = (map.getProperty("product_id") != null ? "{\"app_store_item\":{\"product_identifier\":"
						+ quote(map.getProperty("product_id")) + "}}" : "{}").getBytes(StandardCharsets.UTF_8);
			else
				throw new IllegalArgumentException("unknown request");
		} catch (IOException | RuntimeException e) {
			status = 404;
			body = ("{\"error\":" + quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The map with that id, or null. */
	private Properties load(String id) throws IOException {
		File file = new File(folder, id + ".properties");
		if (!file.exists())
			return null;
		Properties map = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			map.load(in);
		}
		return map;
	}

	private static float cost(Properties map) {
		return Float.parseFloat(map.getProperty("cost", "0"));
	}

	/** The map's fields as the app reads a header; nobody has bought a map here. */
	private static String header(String id, Properties map) {
		StringBuilder out = new StringBuilder("{\"id\":" + quote(id) + ",\"name\":" + quote(map.getProperty("name", ""))
				+ ",\"thumbnail_link\":" + quote("mobile/divePAL/maps/thumbnail/" + id)
				+ ",\"revision_date\":" + quote(map.getProperty("revision_date")) + ",\"type\":" + map.getProperty("type", "0")
				+ ",\"purchased\":0,\"charge\":0,\"cost\":" + cost(map) + ",\"loc_site\":" + quote(map.getProperty("site", ""))
				+ ",\"loc_state\":" + quote(map.getProperty("state", "")) + ",\"loc_country\":" + quote(map.getProperty("country", ""))
				+ ",\"map_site\":[");
		List<String> sites = new ArrayList<String>();
		for (String site : map.getProperty("sites", "").split(","))
			if (!site.trim().isEmpty())
				sites.add("{\"id\":" + quote(site.trim()) + "}");
		out.append(String.join(",", sites)).append("]");
		if (map.getProperty("geo") != null) {
			String[] geo = map.getProperty("geo").split(",");
			out.append(",\"geo\":{\"NE_north\":" + geo[0] + ",\"NE_east\":" + geo[1] + ",\"SW_north\":" + geo[2]
					+ ",\"SW_east\":" + geo[3] + ",\"utm_zone\":" + geo[4] + ",\"utm_north\":" + geo[5] + "}");
		}
		return out.append("}").toString();
	}

	/**
	 * Maps whose name or site contains the name filter, in the state and country given (path
	 * segments name/x, state/x, country/x, each optional), grouped by site.
	 */
	private String search(String[] filters) throws IOException {
		Map<String, String> filter = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < filters.length; i += 2)
			filter.put(filters[i], filters[i + 1].toLowerCase());
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".properties"));
		List<File> maps = files != null ? new ArrayList<File>(Arrays.asList(files)) : new ArrayList<File>();
		maps.sort(null);
		Map<String, List<String>> sites = new LinkedHashMap<String, List<String>>();
		for (File file : maps) {
			String id = file.getName().replace(".properties", "");
			Properties map = load(id);
			String name = filter.getOrDefault("name", "");
			if (!(map.getProperty("name", "").toLowerCase().contains(name) || map.getProperty("site", "").toLowerCase().contains(name))
					|| !map.getProperty("state", "").toLowerCase().equals(filter.getOrDefault("state", map.getProperty("state", "").toLowerCase()))
					|| !map.getProperty("country", "").toLowerCase().equals(filter.getOrDefault("country", map.getProperty("country", "").toLowerCase())))
				continue;
			String site = "{\"name\":" + quote(map.getProperty("site", "")) + ",\"state\":" + quote(map.getProperty("state", ""))
					+ ",\"country\":" + quote(map.getProperty("country", "")) + ",\"map\":[";
			sites.computeIfAbsent(site, key -> new ArrayList<String>()).add(header(id, map));
		}
		List<String> groups = new ArrayList<String>();
		for (Map.Entry<String, List<String>> site : sites.entrySet())
			groups.add(site.getKey() + String.join(",", site.getValue()) + "]}");
		return "{\"maps\":{\"site\":[" + String.join(",", groups) + "]}}";
	}
}
