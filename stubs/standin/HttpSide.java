// Stand-in back end (the app's socket and HTTP server, which can't be had here): its HTTP API.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP API on the back end's host: accounts on 8001 (protobuf bodies, the operation named by the
 * "op" header, on /app/login and /italkapp/login alike), watch management on 9039 and app
 * management on 9000 (JSON bodies, gson field names as the app writes them; the notices' pages).
 */
final class HttpSide {
	private final BackEnd b;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	HttpSide(BackEnd backEnd) throws IOException {
		b = backEnd;
		for (int port : new int[] { 8001, 9039, 9000 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(b.host, port), 0);
			server.createContext("/", this::handle);
			server.setExecutor(pool);
			server.start();
			servers.add(server);
			BackEnd.log("HTTP on " + b.host + ":" + port);
		}
	}

	void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		int port = ex.getLocalAddress().getPort();
		byte[] reply = null;
		String type = "application/json; charset=UTF-8";
		try {
			synchronized (b) {
				if (port == 8001 && (path.equals("/app/login") || path.equals("/italkapp/login"))) {
					reply = Accounts.answer(b, ex.getRequestHeaders().getFirst("op"), body);
					type = "application/octet-stream";
				} else if (port == 9000 && path.startsWith("/app_manage/notice/")) {
					reply = noticePage(path.substring("/app_manage/notice/".length()));
					type = "text/html; charset=UTF-8";
				} else if (port == 9039 && path.startsWith("/dev_manage/head/")) {
					reply = b.images.get(path.substring("/dev_manage/head/".length()));
					type = "image/jpeg";
				} else {
					Map<String, Object> out = json(port, path, ex, body);
					reply = out == null ? null : new Gson().toJson(out).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (RuntimeException e) {
			BackEnd.log("HTTP " + path + " failed: " + e);
			reply = null;
		}
		BackEnd.log("HTTP " + port + path + " -> " + (reply == null ? "404" : reply.length + " bytes"));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
		if (reply != null) {
			OutputStream out = ex.getResponseBody();
			out.write(reply);
			out.close();
		}
		ex.close();
	}

	private static Map<String, Object> result(int result, String errMsg) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("result", result);
		if (errMsg != null) {
			out.put("errMsg", errMsg);
		}
		return out;
	}

	private static Integer integer(JsonObject in, String name) {
		JsonElement e = in.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsInt();
	}

	private static String string(JsonObject in, String name) {
		JsonElement e = in.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** 0 up to date, 1 a newer build, 2 this build is below the lowest still served and must update. */
	private Map<String, Object> checkVersion(Integer versionCode) {
		int code = versionCode == null ? 0 : versionCode;
		BackEnd.App app = b.app;
		Map<String, Object> out = result(app == null || code >= app.versionCode ? 0 : code < app.minVersionCode ? 2 : 1, null);
		if (app != null) {
			out.put("version", app.version);
			out.put("update_tips", app.tips);
			out.put("url", "http://" + b.host + ":9000/app_manage/apk/" + app.apk);
		}
		return out;
	}

	/** The notices of the data file, newest first, in the app's NoticeData fields. */
	private Map<String, Object> notices() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (BackEnd.Notice n : b.notices) {
			Map<String, Object> notice = new LinkedHashMap<String, Object>();
			notice.put("mTipsId", n.id);
			notice.put("time", n.time);
			notice.put("title", n.title);
			notice.put("text", n.text);
			notice.put("url", "http://" + b.host + ":9000/app_manage/notice/" + n.id);
			list.add(notice);
		}
		Map<String, Object> out = result(1, null);
		out.put("notices", list);
		return out;
	}

	/** A notice's page; null for an unknown one. */
	private byte[] noticePage(String id) {
		for (BackEnd.Notice n : b.notices) {
			if (String.valueOf(n.id).equals(id)) {
				return ("<html><body><h3>" + n.title + "</h3><p>" + n.text + "</p></body></html>")
						.getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** The JSON calls; null for an unknown path. */
	private Map<String, Object> json(int port, String path, HttpExchange ex, byte[] body) {
		JsonObject in = body.length == 0 ? new JsonObject()
				: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		if (path.equals("/dev_manage/second/set_head")) {
			// who and whose head come in headers; the body holds the picture
			for (String name : new String[] { "app_userid", "watch_userid", "head_type", "token" }) {
				in.addProperty(name, ex.getRequestHeaders().getFirst(name));
			}
		}
		BackEnd.User user = b.byToken(integer(in, "app_userid"), string(in, "token"));
		String op = port + path;
		if (op.equals("9000/app_manage/check_version")) {
			return checkVersion(integer(in, "version_code"));
		}
		if (op.equals("9000/app_manage/notice_list")) {
			return notices();
		}
		if (!op.startsWith("9039/dev_manage/second/") && !op.startsWith("9000/app_manage/second/")) {
			return null;
		}
		if (user == null) {
			return result(0, "token invalid");
		}
		Integer watchId = integer(in, "watch_userid");
		BackEnd.User watch = watchId == null ? null : b.watch(watchId);
		boolean bound = watch != null && watch.homeGroup != 0 && b.groups.get(watch.homeGroup).members.contains(user.id);
		switch (op) {
		case "9039/dev_manage/second/get_watch_phone":
			if (watch == null) {
				return result(0, "no such watch");
			}
			Map<String, Object> phone = result(1, null);
			phone.put("watch_mobile", watch.phone);
			return phone;
		case "9039/dev_manage/second/bind_watch":
			if (watch == null) {
				return result(0, "no such watch");
			}
			if (!String.valueOf(watch.watch.verifyCode).equals(string(in, "verify_code"))) {
				return result(0, "wrong verify code");
			}
			String mobile = string(in, "watch_mobile");
			if (mobile != null && !mobile.isEmpty()) {
				watch.phone = mobile;
			}
			new Requests(b, b.socket, null, user).bind(watch);
			return result(1, null);
		case "9039/dev_manage/second/set_head":
			BackEnd.User owner = "app".equals(string(in, "head_type")) ? user : bound ? watch : null;
			if (owner == null) {
				return result(0, "not your watch");
			}
			String name = owner.id + "-" + b.images.size() + ".jpg";
			b.images.put(name, Base64.getDecoder().decode(string(in, "head_img")));
			owner.headUrl = "http://" + b.host + ":9039/dev_manage/head/" + name;
			Map<String, Object> head = result(1, null);
			head.put("head_url", owner.headUrl);
			return head;
		case "9000/app_manage/second/getfirewall":
		case "9000/app_manage/second/setfirewall":
			if (!bound) {
				return result(0, "not your watch");
			}
			if (path.endsWith("setfirewall")) {
				watch.firewall = in.get("switch_flag").getAsBoolean();
			}
			Map<String, Object> firewall = result(1, null);
			firewall.put("switch_flag", watch.firewall);
			return firewall;
		default:
			return null;
		}
	}
}
