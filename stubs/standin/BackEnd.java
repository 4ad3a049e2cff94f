// Stand-in back end (the app's socket and HTTP server, which can't be had here): state, data file, start and stop.
package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * One in-memory back end for the app: accounts, friends, groups, chat relay and the watches. The
 * watches' side (number, phone, online state, battery, positions) and a first account come from a
 * JSON data file (stubs/standin/watches.json). Every public method and the servers' handlers lock
 * the instance, so state is changed by one request at a time.
 */
public final class BackEnd {

	/** A watch position at a time of day ("HH:mm"); source is gps, wifi or lbs. */
	static final class Point {
		String time;
		double lat;
		double lng;
		int precision;
		String source;
	}

	static final class Account {
		String phone;
		String password;
		String nickname;
	}

	/** The watch's side, as the data file gives it. */
	static final class WatchData {
		int id;
		String number;
		String phone;
		String nickname;
		int verifyCode;
		boolean online;
		int power;
		/** Service end, yyyyMMdd. */
		String expire;
		List<Point> points = new ArrayList<Point>();
	}

	/** A renewal offer as the renewal screen lists it: price in fen, its id and type, its text. */
	static final class Fee {
		int fee;
		int pointId;
		int pointType;
		String address;
	}

	/** The store page: type 0 a QR code (name its content), 1 a web page (name its URL), else text. */
	static final class Shop {
		int type;
		String name;
		String description;
	}

	/** The newest app build that the update check offers; builds below minVersionCode must update. */
	static final class App {
		String version;
		int versionCode;
		int minVersionCode;
		String tips;
		String apk;
	}

	/** A notice of the app's notice list: time in epoch seconds; its page is served on 9000. */
	static final class Notice {
		int id;
		int time;
		String title;
		String text;
	}

	static final class Data {
		App app;
		Shop shop;
		List<Notice> notices = new ArrayList<Notice>();
		List<Account> accounts = new ArrayList<Account>();
		List<WatchData> watches = new ArrayList<WatchData>();
		List<Fee> fees = new ArrayList<Fee>();
	}

	/** An app user (type 0) or a watch (type 1). */
	static final class User {
		int id;
		int type;
		String phone;
		String password;
		String nickname;
		String headUrl = "";
		String token = "";
		String sessionKey = "";
		/** Friend id to the mark name this user gave it. */
		final Map<Integer, String> friends = new LinkedHashMap<Integer, String>();
		/** Items of rsp_messagelist kept for the user's next connection. */
		final List<Object> pending = new ArrayList<Object>();
		double lat;
		double lng;
		/** For a watch: its data, its family group, its admin and what the app set on it. */
		WatchData watch;
		int homeGroup;
		int master;
		boolean firewall;
		String timetable = "[]";
		final Map<Integer, String> setups = new LinkedHashMap<Integer, String>();
		final List<Object> noDisturb = new ArrayList<Object>();
		final List<Object> fences = new ArrayList<Object>();
		int sex;
		int birthday;
		int grade;
		int height;
		int weight;
		String[] masterPhones = { "", "", "" };
		int flashMode;
		boolean fencesOn = true;
		/** The position last pushed on code 16. */
		Point pushed;
	}

	static final class Group {
		int id;
		/** 0 a watch's family group, 1 a chat group. */
		int type;
		int master;
		String name;
		/** Service end of the group, yyyyMMdd, taken from its watch. */
		String endTime = "";
		final List<Integer> members = new ArrayList<Integer>();
		/** A member's name in this group. */
		final Map<Integer, String> notes = new LinkedHashMap<Integer, String>();
	}

	final Map<String, User> accounts = new LinkedHashMap<String, User>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	/** Issued verification codes by phone and purpose ("13800138000/0"). */
	final Map<String, String> verifyCodes = new LinkedHashMap<String, String>();
	/** Head images by the file name in their URL. */
	final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	/** Renewal notices given, "user:watch:yyyyMMdd", one a day. */
	final Set<String> renewNoticed = new LinkedHashSet<String>();
	/** Open friend requests, "from>to". */
	final Set<String> friendRequests = new LinkedHashSet<String>();
	List<Fee> fees;
	Shop shop;
	App app;
	/** Newest first. */
	List<Notice> notices;
	final Random random = new Random();
	private int nextUserId = 100001;
	private int nextGroupId = 1001;

	/** The address it listens on, and that its URLs name. */
	String host;
	private HttpSide http;
	SocketSide socket;

	/**
	 * Starts the socket server on host:socketPort and the HTTP servers on 8001, 9039 and 9000 of
	 * host, with the state read from the data file. In-process, give it AppConfig.serverHost and
	 * AppConfig.socketPort.
	 */
	public static BackEnd start(String dataFile, String host, int socketPort) throws IOException {
		BackEnd backEnd = new BackEnd();
		backEnd.host = host;
		try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			backEnd.load(new Gson().fromJson(in, Data.class));
		}
		backEnd.http = new HttpSide(backEnd);
		backEnd.socket = new SocketSide(backEnd, socketPort);
		return backEnd;
	}

	/** Closes the servers and every connection. */
	public void stop() {
		http.stop();
		socket.stop();
	}

	/**
	 * The command that the README gives: standin.BackEnd [data file], on the host and socket port
	 * of the app's own settings (system properties italk.server.host, italk.socket.port).
	 */
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/standin/watches.json", System.getProperty("italk.server.host",
				"127.0.0.1"), Integer.getInteger("italk.socket.port", 9900));
		log("running; stop it with Ctrl-C");
	}

	/** The code last issued to a phone (type 0 register, 1 reset), as its owner would read it in the SMS. */
	public synchronized String verifyCode(String phone, int type) {
		return verifyCodes.get(phone + "/" + type);
	}

	static void log(String text) {
		System.out.println("[standin] " + text);
	}

	private void load(Data data) {
		fees = data.fees;
		shop = data.shop;
		app = data.app;
		notices = data.notices;
		notices.sort((x, y) -> Integer.compare(y.time, x.time));
		for (Account a : data.accounts) {
			User u = newUser(a.phone, a.nickname);
			u.password = a.password;
		}
		for (WatchData w : data.watches) {
			User u = new User();
			u.id = w.id;
			u.type = 1;
			u.phone = w.phone;
			u.nickname = w.nickname;
			u.watch = w;
			users.put(u.id, u);
		}
	}

	/** A new app user with an account under this phone number. */
	synchronized User newUser(String phone, String nickname) {
		User u = new User();
		u.id = nextUserId++;
		u.phone = phone;
		u.nickname = nickname;
		users.put(u.id, u);
		accounts.put(phone, u);
		return u;
	}

	synchronized Group newGroup(int type, String name, int master) {
		Group g = new Group();
		g.id = nextGroupId++;
		g.type = type;
		g.name = name;
		g.master = master;
		groups.put(g.id, g);
		return g;
	}

	User watch(int id) {
		User u = users.get(id);
		return u != null && u.type == 1 ? u : null;
	}

	/** A fresh token, session key or secret. */
	static String newKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The app user with this id whose token is this one, or null. */
	User byToken(Integer userId, String token) {
		User u = userId == null ? null : users.get(userId);
		return u != null && u.type == 0 && !u.token.isEmpty() && u.token.equals(token) ? u : null;
	}

	/** Whether the watch's service has ended (its expire date is before today). */
	static boolean expired(User watch) {
		return watch.watch.expire.compareTo(today()) < 0;
	}

	/** Whether a group's service has ended (a family group ends with its watch's). */
	static boolean expired(Group g) {
		return g.endTime.length() > 0 && g.endTime.compareTo(today()) < 0;
	}

	static String today() {
		Calendar c = Calendar.getInstance();
		return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The point the watch is at now: the last whose time of day has passed; before the day's first,
	 * the last of the day before, where the watch ended it.
	 */
	static Point position(User watch) {
		List<Point> points = watch.watch.points;
		Calendar c = Calendar.getInstance();
		String now = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		Point at = points.isEmpty() ? null : points.get(points.size() - 1);
		for (Point p : points) {
			if (p.time.compareTo(now) <= 0) {
				at = p;
			}
		}
		return at;
	}

	/** Epoch seconds of a point's time of day on the day that holds the epoch second daySecond. */
	static long pointTime(Point p, long daySecond) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(daySecond * 1000L);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p.time.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(p.time.substring(3, 5)));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000L;
	}
}
