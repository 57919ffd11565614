/*
 * Runs HttpRequest against a local HttpServer that records every request it receives. The server
 * answers with the request's decoded path, and with 404 for any path containing "missing".
 * HttpRequest appends its relative URL and parameters to the base URL given to execute. The result
 * reaches the shared ResponseListener, which stores the text and the thread it came on. The await
 * helper runs the main looper until that callback has happened. It then checks that exactly one
 * callback arrived, on the main thread.
 */
package com.galrelin.common.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrelin.common.util.StreamUtils;
import com.galrelin.watershot.ServerTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest extends ServerTestBase {
	private HttpServer server;
	private String serverUrl;
	/** What the server saw: method, path with query, body. */
	private final List<String> seen = new ArrayList<String>();
	/** What came back, each with the thread it came on. */
	private final List<Object> results = new ArrayList<Object>();
	private final List<Thread> threads = new ArrayList<Thread>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; serverUrl is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = StreamUtils.readStream(exchange.getRequestBody(), 256);
			// The handler runs on the server's thread while the test reads seen, hence the lock.
			synchronized (seen) {
				seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
						+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
						+ " " + body);
			}
			// The reply uses the decoded path, so a reply shows "Blue Hole" where the recorded raw
			// path shows "Blue%20Hole".
			byte[] reply = ("reply to " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		// The trailing slash lets a relative URL such as "mobile/missing" be appended directly.
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private ResponseListener responses = new ResponseListener() {
		@Override
		public void onSuccess(String response) {
			results.add(response);
			threads.add(Thread.currentThread());
		}

		@Override
		public void onError(String error) {
			results.add("error: " + error);
			threads.add(Thread.currentThread());
		}
	};

	/** Runs the main looper until the callback has come, as the app's main thread would. */
	private Object await(HttpRequest request, String url) throws InterruptedException {
		// Cleared first, so the single-result check counts only this request's callback.
		results.clear();
		threads.clear();
		request.execute(url);
		// Polls up to 1000 times at 10 ms, about 10 seconds. The main looper is idled each round
		// so a callback posted to it can run.
		for (int i = 0; i < 1000 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, results.size());
		// The callback must run on the main looper's thread, not on the thread that did the
		// network work.
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
		return results.get(0);
	}

	@Test
	public void getAndDirParamsGoIntoTheUrl() throws Exception {
		HttpRequest request = new HttpRequest();
		request.setUrl("mobile/divePAL/maps/search");
		// DIR params become /name/value path segments in the order added. The GET param goes in
		// the query string, where "a&b=c" is percent-encoded to "a%26b%3Dc". A GET carries no
		// body, so the recorded line ends in a space.
		request.addParam("name", "Blue Hole", RequestParam.HttpMethod.DIR);
		request.addParam("state", "QLD", RequestParam.HttpMethod.DIR);
		request.addParam(new RequestParam("uuid", "a&b=c", RequestParam.HttpMethod.GET));
		request.setResponseListener(responses);

		assertEquals("reply to /mobile/divePAL/maps/search/name/Blue Hole/state/QLD", await(request, serverUrl));
		assertEquals("GET /mobile/divePAL/maps/search/name/Blue%20Hole/state/QLD?uuid=a%26b%3Dc ", seen.get(0));
	}

	@Test
	public void httpErrorsReachOnError() throws Exception {
		HttpRequest request = new HttpRequest();
		request.setUrl("mobile/missing");
		request.setResponseListener(responses);
		// The error text carries the HTTP status code and its reason phrase.
		assertEquals("error: HTTP 404 Not Found", await(request, serverUrl));
	}
}
