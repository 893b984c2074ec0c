/*
 * Stand-in for the game's billing server (a game's server is not rebuilt here): a small HTTP server
 * on a free loopback port that answers /create_yijie_trade as DYHttpConnection.sendDYRequest
 * expects. CP_PAY_URL names a host that isn't here, so runs and tests reach this server through the
 * HTTP proxy setting (http.proxyHost, http.proxyPort) that DYHttpRequest honours.
 */
package billing;

import com.galvilin.monster.jd.EncryptHelper;
import com.galvilin.monster.jd.MD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class BillingServer {

	// The keys the client holds (DYHttpConnection's: empty strings).
	static final String REQUEST_KEY = "";
	static final String RESPONSE_KEY = "";
	static final String XOR_KEY = "";

	private final HttpServer server;
	private final AtomicLong orders = new AtomicLong();

	public BillingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/create_yijie_trade", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				createTrade(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void createTrade(HttpExchange exchange) throws IOException {
		// Values arrive URL-encoded, as the client signed them.
		TreeMap<String, String> params = new TreeMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		String sign = params.remove("sign");
		String seed = params.remove("seed");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (signed.length() > 0) {
				signed.append('&');
			}
			signed.append(entry.getKey()).append('=').append(entry.getValue());
		}

		JSONObject answer = new JSONObject();
		try {
			answer.put("seed", seed == null ? "" : seed);
			if (MD5Util.getMD5String(signed + REQUEST_KEY).equals(sign)) {
				JSONObject order = new JSONObject();
				order.put("out_trade_no", "YJ" + System.currentTimeMillis() + orders.incrementAndGet());
				String data = EncryptHelper.xorEncry(order.toString(), XOR_KEY);
				answer.put("code", 100);
				answer.put("data", Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)));
				answer.put("sign", MD5Util.getMD5String(data + RESPONSE_KEY));
				answer.put("msg", "ok");
			} else {
				answer.put("code", 101);
				answer.put("data", "");
				answer.put("sign", "");
				answer.put("msg", "sign error");
			}
		} catch (Exception e) {
			throw new IOException(e);
		}

		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
