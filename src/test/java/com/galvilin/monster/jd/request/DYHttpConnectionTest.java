/*
 * Runs DYHttpConnection and YiJieHandle.executeHttpGet against a local com.sun HttpServer with
 * handlers for a plain reply, an echo, a fixed 3000-byte file, a stalled download and the signed
 * game-server exchange. The Engine shadow turns each download callback into one queued event
 * string, so download tests poll events in order and compare the bytes collected in received.
 * Handlers run on the server's threads and leave what they saw in volatile fields that the test
 * thread reads after a request returns. sendDYRequest hands back its results through
 * single-element arrays.
 */
package com.galvilin.monster.jd.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvilin.monster.jd.MD5Util;
import com.galvilin.monster.jd.GameTestRunner;
import com.galvilin.monster.jd.utils.YiJieHandle;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** HTTP for the engine and Lua, downloads, the signed game-server request. */
@RunWith(GameTestRunner.class)
@Config(shadows = DYHttpConnectionTest.Engine.class)
public class DYHttpConnectionTest {

	/** Stands in for the engine's C++ behind the download callbacks, and records what arrives. */
	@Implements(DYHttpConnection.class)
	public static class Engine {
		/**
		 * Static so the shadow's static methods and the test share one queue; the downloads report
		 * from another thread, hence a blocking queue, and it is cleared before each test.
		 */
		static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Collects every chunk in arrival order; reset before each test.
		 */
		static final ByteArrayOutputStream received = new ByteArrayOutputStream();

		@Implementation
		protected static void onDownloadStart(int handle, long totalBytes, DYHttpResponse response) {
			// Event text is "start handle totalBytes code"; totalBytes is the Content-Length, and
			// 0 when the server sends none.
			events.add("start " + handle + " " + totalBytes + " " + response.code());
		}

		@Implementation
		protected static void onDownloadReceiving(int handle, byte[] bytes) {
			synchronized (received) {
				received.write(bytes, 0, bytes.length);
			}
			// One event per chunk, so the number of receiving events depends on how the reads
			// split the body.
			events.add("receiving " + handle);
		}

		@Implementation
		protected static void onDownloadFinish(int handle, String errorInfo) {
			// errorInfo is empty on success, which gives "finish 3 " with a trailing space.
			events.add("finish " + handle + " " + errorInfo);
		}
	}

	/** A server on a free loopback port. */
	public static HttpServer serve(String path, com.sun.net.httpserver.HttpHandler handler) throws IOException {
		// Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	public static void reply(HttpExchange exchange, byte[] body) throws IOException {
		// Sending the exact length makes the reply carry Content-Length, and the body must then be
		// exactly that long.
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Binds a free port and closes it at once, giving a URL that refuses connections.
	 */
	static String closedUrl() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		// getLocalPort still reports the port after close, because the socket was bound.
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	final byte[] body = new byte[3000];
	/**
	 * Holds /slow's handler mid-body until the test has cancelled, for at most five seconds.
	 */
	final CountDownLatch cancelled = new CountDownLatch(1);
	/**
	 * Written on a server thread and read on the test thread, hence volatile.
	 */
	volatile String token;
	/**
	 * Builds /dy's reply from the seed the request sent, so each test decides how its answer
	 * relates to that seed.
	 */
	volatile Function<String, String> dyAnswer;
	volatile String signedParams;
	volatile String sign;
	HttpServer server;

	@Before
	public void startServer() throws IOException {
		Engine.events.clear();
		Engine.received.reset();
		// A uniform body, so the received bytes can be compared exactly.
		Arrays.fill(body, (byte) 'x');
		server = serve("/hello", exchange -> {
			token = exchange.getRequestHeaders().getFirst("X-Token");
			exchange.getResponseHeaders().add("X-Answer", "42");
			reply(exchange, "hello".getBytes());
		});
		server.createContext("/echo", exchange -> reply(exchange, exchange.getRequestBody().readAllBytes()));
		server.createContext("/file", exchange -> reply(exchange, body));
		// Length 0 selects chunked encoding, so the client learns no total; the handler sends 1000
		// bytes, waits, then sends 1000 more.
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, 1000);
			out.flush();
			try {
				cancelled.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(body, 1000, 1000);
			out.close();
		});
		server.createContext("/dy", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// Everything before &sign= is the string the client signed.
			signedParams = query.replaceAll("&sign=.*", "");
			// Expects the query to end with &sign=...&seed=... and keeps the part between the two.
			sign = query.replaceAll(".*&sign=(.*)&seed=.*", "$1");
			// The greedy match takes everything after the last seed=.
			String seed = query.replaceAll(".*seed=", "");
			reply(exchange, dyAnswer.apply(seed).getBytes());
		});
	}

	@After
	public void stopServer() {
		// Delay 0 stops the server at once and frees the port.
		server.stop(0);
	}

	@Test
	public void getReturnsBodyAndHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Token", "t1");
		// Arguments are timeout ms, URL, request headers, body (null for none) and true for GET;
		// the POST test passes false with a body.
		DYHttpResponse response = DYHttpConnection.sendHttpRequest(5000, url(server, "/hello"), headers, null, true);
		assertEquals(200, response.code());
		assertEquals("hello", new String(response.data()));
		assertEquals("t1", token);
		String answer = null;
		// Names sit at even indexes with each value at the next odd index; names are matched
		// ignoring case.
		for (int i = 0; i < response.headers.length; i += 2) {
			if (response.headers[i].equalsIgnoreCase("X-Answer")) {
				answer = response.headers[i + 1];
			}
		}
		assertEquals("42", answer);
	}

	@Test
	public void postSendsItsBody() {
		DYHttpResponse response = DYHttpConnection.sendHttpRequest(5000, url(server, "/echo"), null, "a=1&b=2".getBytes(), false);
		assertEquals(200, response.code());
		assertEquals("a=1&b=2", new String(response.data()));
	}

	@Test
	public void errorStatusReachesTheCaller() {
		// Added to the running server; replies 404 with a 9-byte body.
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, 9);
			exchange.getResponseBody().write("not found".getBytes());
			exchange.close();
		});
		// Both GET and POST return the 404 as the response code rather than failing.
		assertEquals(404, DYHttpConnection.sendHttpRequest(5000, url(server, "/missing"), null, null, true).code());
		assertEquals(404, DYHttpConnection.sendHttpRequest(5000, url(server, "/missing"), null, "a".getBytes(), false).code());
	}

	@Test
	public void unreachableUrlGivesMinusOneAndErrorMsg() throws IOException {
		DYHttpResponse response = DYHttpConnection.sendHttpRequest(5000, closedUrl(), null, null, true);
		// A failed connection is reported as code -1 with an error message and an empty, non-null
		// body.
		assertEquals(-1, response.code());
		assertNotNull(response.errorMsg);
		assertEquals(0, response.data().length);
	}

	@Test
	public void downloadStreamsTheBodyToTheEngine() throws Exception {
		DYHttpConnection.sendDownloadRequest(3, 5000, url(server, "/file"), null, null, true);
		// 3000 is the Content-Length sent by /file.
		assertEquals("start 3 3000 200", Engine.events.poll(5, TimeUnit.SECONDS));
		String event;
		// Skips any number of receiving events; poll returns null after 5 s, and the null then
		// throws here and fails the test.
		while ((event = Engine.events.poll(5, TimeUnit.SECONDS)).startsWith("receiving")) {
		}
		assertEquals("finish 3 ", event);
		// Every byte arrives, in order.
		assertArrayEquals(body, Engine.received.toByteArray());
	}

	@Test
	public void cancelledDownloadStopsAndStillFinishes() throws Exception {
		DYHttpConnection.sendDownloadRequest(4, 5000, url(server, "/slow"), null, null, true);
		// The total is 0 because /slow's reply is chunked.
		assertEquals("start 4 0 200", Engine.events.poll(5, TimeUnit.SECONDS));
		// Waits for the first chunk, so the cancel lands mid-download.
		assertEquals("receiving 4", Engine.events.poll(5, TimeUnit.SECONDS));
		// true because handle 4 was still downloading.
		assertTrue(DYHttpConnection.cancelDownloadRequest(4));
		// Lets the server send the rest only after the cancel.
		cancelled.countDown();
		String event;
		while ((event = Engine.events.poll(5, TimeUnit.SECONDS)).startsWith("receiving")) {
		}
		assertEquals("finish 4 ", event);
		// Fewer than all 2000 bytes arrive, so the transfer stopped after the cancel.
		assertTrue(Engine.received.size() < 2000);
		// Handle 4 is gone once it has finished, so a second cancel returns false.
		assertFalse(DYHttpConnection.cancelDownloadRequest(4));
	}

	@Test
	public void downloadErrorReachesFinishWithItsText() throws Exception {
		DYHttpConnection.sendDownloadRequest(5, 5000, closedUrl(), null, null, true);
		String event = Engine.events.poll(5, TimeUnit.SECONDS);
		// A connection error skips start and goes straight to finish, with text that begins with
		// the exception's class name.
		assertTrue(event, event.startsWith("finish 5 java.net.ConnectException"));
	}

	/**
	 * Builds the JSON the /dy handler returns; data is Base64 of the payload without line breaks,
	 * and sign is whatever the caller passes.
	 */
	static String answer(int code, String seed, String data, String sign, String msg) {
		try {
			return new JSONObject().put("code", code).put("seed", seed)
					.put("data", android.util.Base64.encodeToString(data.getBytes(), android.util.Base64.NO_WRAP))
					.put("sign", sign).put("msg", msg).toString();
		} catch (Exception e) {
			// JSONException is checked, so it is wrapped to let the lambdas use this helper.
			throw new RuntimeException(e);
		}
	}

	static final String ORDER = "{\"out_trade_no\":\"A1\"}";
	/**
	 * TreeMap keeps keys sorted, so the signed string lists subject before uid, and the empty uid
	 * still appears as uid=.
	 */
	final TreeMap<String, String> params = new TreeMap<String, String>(Map.of("uid", "", "subject", "60 gems"));
	/**
	 * sendDYRequest stores its error message in error[0] and the decoded data in json[0].
	 */
	final String[] error = new String[1];
	final String[] json = new String[1];

	@Test
	public void dyRequestDecodesTheSignedAnswer() {
		// A valid answer echoes the seed and signs the decoded data with its MD5.
		dyAnswer = seed -> answer(100, seed, ORDER, MD5Util.getMD5String(ORDER), "ok");
		assertTrue(DYHttpConnection.sendDYRequest(url(server, "/dy"), params, error, json));
		assertEquals(ORDER, json[0]);
		// Sorted and form-encoded: the space in "60 gems" becomes +.
		assertEquals("subject=60+gems&uid=", signedParams);
		// The client's sign is the MD5 of exactly that string.
		assertEquals(MD5Util.getMD5String(signedParams), sign);
	}

	@Test
	public void dyRequestFailsOnWrongSeedOrSignAndHandsOnMsg() {
		// A changed seed fails even with code 100 and a matching sign, and msg reaches error[0].
		dyAnswer = seed -> answer(100, seed + "1", ORDER, MD5Util.getMD5String(ORDER), "stale");
		assertFalse(DYHttpConnection.sendDYRequest(url(server, "/dy"), params, error, json));
		assertEquals("stale", error[0]);

		// A sign that does not match the data fails too; here error[0] is empty although msg is
		// "ok".
		dyAnswer = seed -> answer(100, seed, ORDER, MD5Util.getMD5String(ORDER + "x"), "ok");
		assertFalse(DYHttpConnection.sendDYRequest(url(server, "/dy"), params, error, json));
		assertEquals("", error[0]);

		// Any code other than 100 fails with msg as the error; json[0] is still null because no
		// call in this test succeeded.
		dyAnswer = seed -> answer(101, seed, "", "", "server busy");
		assertFalse(DYHttpConnection.sendDYRequest(url(server, "/dy"), params, error, json));
		assertEquals("server busy", error[0]);
		assertNull(json[0]);
	}

	@Test
	public void executeHttpGetReturnsTheBodyOrNull() throws IOException {
		// The body as a string, or null when the connection fails.
		assertEquals("hello", YiJieHandle.executeHttpGet(url(server, "/hello")));
		assertNull(YiJieHandle.executeHttpGet(closedUrl()));
	}
}
