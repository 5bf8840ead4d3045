package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All the server's state, in memory. Users are objects; the rows the lists show (messages,
 * feeds, talks, ...) are kept as JSON objects in the keys the client reads, newest last.
 * Handlers that read or change more than one thing at once hold the store's lock
 * (synchronized (store)).
 */
public class Store {

	public static class User {
		public String uid, sid, phone = "", password = "";
		public String nick = "", head = "", gender = "", role = "user";
		/** ok, or block / del (block/check.jsp and letter/new.jsp turn the client away). */
		public String state = "ok";
		public String blockText = "";
		public String say = "", introduce = "", topic = "", cert = "", address = "";
		public String price = "", level = "0", score = "5.0", voice = "";
		public int age, served, cvalue;
		public double balance, income;
		/** online: a seed account that counts as present; work: an angel on duty. */
		public boolean online, work;
	}

	public final JSONObject seed;
	public final JSONObject conf;

	final Map<String, User> users = new LinkedHashMap<>();
	/** phone -> the code code/sms.jsp "sent" to it and not used yet; sent keeps the last one for tests. */
	final Map<String, String> codes = new HashMap<>();
	final Map<String, String> sent = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, String> types = new HashMap<>();

	/** act/add.jsp beacons and click/get.jsp device reports, as sent. */
	public final List<JSONObject> acts = new ArrayList<>();
	public final List<JSONObject> clicks = new ArrayList<>();
	/** Chat messages: {i, id, uid (sender), uid2 (receiver), type, content (plain), refer, feed, time (ms), read, state}. */
	public final List<JSONObject> msgs = new ArrayList<>();
	/** Paid text chats running: {uid, uid2, state, chat_second, seconds, role} as msg/state.jsp lists them for uid. */
	public final List<JSONObject> chats = new ArrayList<>();
	/** Feed rows as feed/list.jsp lists them. */
	public final List<JSONObject> feeds = new ArrayList<>();
	/** Question rows as talk/list.jsp lists them (plus type). */
	public final List<JSONObject> talks = new ArrayList<>();
	/** Answer rows as talk/answer.join.jsp lists them (plus type). */
	public final List<JSONObject> answers = new ArrayList<>();
	/** Q&A notices for a user: talk/news.jsp rows plus to (receiver), read and notified. */
	public final List<JSONObject> news = new ArrayList<>();
	/** Profile visits {uid (visitor), uid2 (visited), time}. */
	public final List<JSONObject> visits = new ArrayList<>();
	/** Follows, as "uid>uid2". */
	public final Set<String> follows = new LinkedHashSet<>();
	/** Blocks, "uid>uid2" = uid put uid2 on the blacklist, in order (uid2's answers to uid's talks are refused). */
	public final Set<String> blacks = new LinkedHashSet<>();
	/** Install attribution: android id -> uid of the user whose share link that device opened. */
	public final Map<String, String> inviters = new HashMap<>();
	/** Call bill logs uploaded by call_voice/bill.jsp: file name -> content. */
	public final Map<String, String> bills = new LinkedHashMap<>();

	int nextUid = 10001;
	int nextId = 1;
	final SecureRandom random = new SecureRandom();

	public Store(Path seedFile) throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
		conf = seed.getJSONObject("conf");
		JSONArray list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			User u = new User();
			u.uid = o.getString("uid");
			u.sid = newSid();
			u.phone = o.optString("phone");
			u.password = o.optString("password");
			u.nick = o.optString("nick");
			u.head = o.optString("head");
			u.gender = o.optString("gender");
			u.age = o.optInt("age");
			u.role = o.optString("role", "user");
			u.price = o.optString("price");
			u.topic = o.optString("topic");
			u.cert = o.optString("cert");
			u.say = o.optString("say");
			u.introduce = o.optString("introduce");
			u.address = o.optString("address");
			u.level = o.optString("level", "0");
			u.score = o.optString("score", "5.0");
			u.served = o.optInt("served");
			u.online = o.optBoolean("online");
			u.work = o.optBoolean("work");
			users.put(u.uid, u);
			nextUid = Math.max(nextUid, Integer.parseInt(u.uid) + 1);
		}
	}

	public synchronized User user(String uid) {
		return uid == null ? null : users.get(uid);
	}

	public synchronized User bySid(String sid) {
		if (sid == null || sid.equals("") || sid.equals("0")) return null;
		for (User u : users.values()) {
			if (sid.equals(u.sid)) return u;
		}
		return null;
	}

	public synchronized User byPhone(String phone) {
		if (phone == null || phone.equals("")) return null;
		for (User u : users.values()) {
			if (phone.equals(u.phone)) return u;
		}
		return null;
	}

	public synchronized List<User> users(Predicate<User> keep) {
		List<User> out = new ArrayList<>();
		for (User u : users.values()) {
			if (keep.test(u)) out.add(u);
		}
		return out;
	}

	/** A new account for a phone number, as a first SMS login makes it. */
	public synchronized User addUser(String phone) {
		User u = new User();
		u.uid = "" + nextUid++;
		u.sid = newSid();
		u.phone = phone;
		u.nick = "用户" + u.uid;
		users.put(u.uid, u);
		return u;
	}

	public synchronized void setCode(String phone, String code) {
		codes.put(phone, code);
		sent.put(phone, code);
	}

	public synchronized String code(String phone) {
		return sent.get(phone);
	}

	/** Takes the code away once it has been used. */
	public synchronized boolean useCode(String phone, String code) {
		String c = codes.get(phone);
		if (c == null || !c.equals(code)) return false;
		codes.remove(phone);
		return true;
	}

	public synchronized int nextId() {
		return nextId++;
	}

	public synchronized void add(List<JSONObject> list, JSONObject row) {
		list.add(row);
	}

	/** A copy of the rows kept, in the order stored. */
	public synchronized List<JSONObject> rows(List<JSONObject> list, Predicate<JSONObject> keep) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : list) {
			if (keep.test(o)) out.add(o);
		}
		return out;
	}

	/** Keeps a file at path (no leading slash, e.g. img/photo/1.jpg) and returns its URL. */
	public synchronized String putFile(String path, byte[] data, String type) {
		files.put(path, data);
		types.put(path, type);
		return Server.HOST + path;
	}

	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	public synchronized String fileType(String path) {
		return types.get(path);
	}

	String newSid() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}
}
