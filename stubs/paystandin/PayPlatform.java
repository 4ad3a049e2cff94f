// Stand-in for the pay platform's servers, which can't be had here: the order service on port 8989
// (IMOrderUtils) and the points (reward) service on port 3322 (JifenCharge), both on the app's
// server host. Orders are kept in memory; nobody pays them (the WeChat and Alipay stand-ins answer
// "not paid"). Every user starts with 0 points, so an exchange fails unless a test's own call to
// addPoints gave the user enough.
package paystandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public final class PayPlatform {
	/** An order as placed: who, which fee point, how much (fen), the back end's extension. */
	public static final class Order {
		public String id;
		public String userId;
		public String feeId;
		public int fee;
		public String ext;
	}

	private final String host;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final Map<String, Order> orders = new HashMap<String, Order>();
	private final Map<String, Integer> points = new HashMap<String, Integer>();
	private final Map<String, String> exchangeKeys = new HashMap<String, String>();
	private int nextOrder = 1;

	private PayPlatform(String host) {
		this.host = host;
	}

	/** Serves the order service on host:8989 and the points service on host:3322. */
	public static PayPlatform start(String host) throws IOException {
		PayPlatform p = new PayPlatform(host);
		for (int port : new int[] { 8989, 3322 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
			server.createContext("/", p::handle);
			server.start();
			p.servers.add(server);
			log("HTTP on " + host + ":" + port);
		}
		return p;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** standin: paystandin.PayPlatform, on the host of the system property italk.server.host. */
	public static void main(String[] args) throws IOException {
		start(System.getProperty("italk.server.host", "127.0.0.1"));
		log("running; stop it with Ctrl-C");
	}

	/** For tests only: credits a user's points. */
	public synchronized void addPoints(String userId, int add) {
		points.put(userId, pointsOf(userId) + add);
	}

	public synchronized int pointsOf(String userId) {
		Integer n = points.get(userId);
		return n == null ? 0 : n;
	}

	public synchronized Order order(String id) {
		return orders.get(id);
	}

	static void log(String text) {
		System.out.println("[paystandin] " + text);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int port = ex.getLocalAddress().getPort();
		String reply = null;
		try {
			JsonObject req = JsonParser.parseString(new String(Base64.getDecoder().decode(
					new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim()), StandardCharsets.UTF_8))
					.getAsJsonObject();
			synchronized (this) {
				if (port == 8989 && path.equals("/imorder/create")) {
					reply = createOrder(req).toString();
				} else if (port == 3322 && path.equals("/sdkreward/query")) {
					reply = query(req).toString();
				} else if (port == 3322 && path.equals("/sdkreward/exchange")) {
					reply = exchange(req).toString();
				}
			}
		} catch (JsonParseException | IllegalArgumentException | IllegalStateException e) {
			log(path + ": unreadable request " + e);
		}
		log("HTTP " + port + path + " -> " + reply);
		byte[] body = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	/** The fee as the app writes it ("1800.00", fen) in whole fen; -1 when it is none. */
	private static int fen(JsonObject req) {
		try {
			return new BigDecimal(text(req, "fee")).intValue();
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A field as text; "" when it is missing. */
	private static String text(JsonObject req, String name) {
		JsonElement v = req.get(name);
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}

	private static JsonObject answer(int result) {
		JsonObject a = new JsonObject();
		a.addProperty("result", result);
		return a;
	}

	private JsonObject createOrder(JsonObject req) {
		Order o = new Order();
		o.userId = text(req, "userid");
		o.feeId = text(req, "feeid");
		o.fee = fen(req);
		o.ext = text(req, "ext");
		if (o.userId.isEmpty() || o.feeId.isEmpty() || o.fee <= 0) {
			JsonObject a = answer(0);
			a.addProperty("msg", "no user, fee point or fee");
			return a;
		}
		o.id = String.format("IM%1$tY%1$tm%1$td%2$06d", System.currentTimeMillis(), nextOrder++);
		orders.put(o.id, o);
		JsonObject reserved = new JsonObject();
		reserved.addProperty("realfee", o.fee);
		reserved.addProperty("adinfo", "");
		reserved.addProperty("defualtpaytype", 801);
		JsonObject a = answer(1);
		a.addProperty("order", o.id);
		a.addProperty("reserved", reserved.toString());
		a.addProperty("notifyurl", "http://" + host + ":8989/imorder/notify");
		return a;
	}

	private String keyOf(String userId) {
		String key = exchangeKeys.get(userId);
		if (key == null) {
			byte[] b = new byte[8];
			new SecureRandom().nextBytes(b);
			key = String.format("%016x", new java.math.BigInteger(1, b));
			exchangeKeys.put(userId, key);
		}
		return key;
	}

	private JsonObject query(JsonObject req) {
		String user = text(req, "userid");
		JsonObject a = answer(user.isEmpty() ? 0 : 1);
		a.addProperty("creditnum", user.isEmpty() ? 0 : pointsOf(user));
		a.addProperty("exkey", user.isEmpty() ? "" : keyOf(user));
		a.addProperty("template", "");
		return a;
	}

	/** Spends the fee (one point a fen) when the request is signed with the user's exchange key. */
	private JsonObject exchange(JsonObject req) {
		String user = text(req, "userid");
		int fee = fen(req);
		boolean signed = !user.isEmpty() && sign(req, keyOf(user)).equals(text(req, "sign"));
		boolean enough = fee > 0 && pointsOf(user) >= fee;
		if (signed && enough) {
			points.put(user, pointsOf(user) - fee);
		}
		JsonObject a = answer(signed && enough ? 1 : 0);
		a.addProperty("tip", !signed ? "签名不对" : !enough ? "积分不足" : "兑换成功");
		return a;
	}

	/** MD5 (upper-case hex) of the non-empty fields but sign, sorted by name, as a=1&b=2&key=KEY. */
	static String sign(JsonObject req, String key) {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (String k : req.keySet()) {
			String v = text(req, k);
			if (!k.equals("sign") && !v.isEmpty()) {
				sorted.put(k, v);
			}
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			text.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		text.append("key=").append(key);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new java.math.BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
