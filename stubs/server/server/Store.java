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
		/* Counsellor work (Apply, Week, Flash, File, Auto, SetPhone): the weekly schedule ("8,22|..."),
		 * phone calls allowed, the daily message cap, auto replies, the phone set up for calls, a
		 * ranking boost running. */
		public String week = "", phoneChat = "no", autoOn = "no", autoOff = "no";
		public String autoOnText = "", autoOffText = "";
		public int msgDayMax = 20;
		public boolean phoneSet, flash;
		/** The android id of the device this account last checked in from (block/check.jsp). */
		public String aid = "";
		/* The own profile (file/*, home/*): basic data, privacy switches ("yes"/"no"), cover picture. */
		public String cover = "", job = "", qq = "", school = "";
		public String year = "", month = "", day = "", animal = "", star = "", province = "", city = "";
		public String job1 = "", job2 = "", degree = "", marriage = "";
		public String hide = "no", hideFoot = "no", hideRich = "no";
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
	/** Paid text chats: {callid, uid (the paying user), uid2 (the angel), state wait|chatting|end, created, start (ms), seconds bought, price}. */
	public final List<JSONObject> chats = new ArrayList<>();
	/** Feed rows as feed/list.jsp lists them. */
	public final List<JSONObject> feeds = new ArrayList<>();
	/** Question rows as talk/list.jsp lists them (plus type). */
	public final List<JSONObject> talks = new ArrayList<>();
	/** text/like.set.jsp articles, newest last: {id, title, content, date, md5}; pic/add.jsp picks and the seed's: {id, text, url, url2, word, page2}. */
	public final List<JSONObject> articles = new ArrayList<>(), pics = new ArrayList<>();
	/** Answers, as Talk keeps them: {id, talk_id, uid (the answerer), ...}. */
	public final List<JSONObject> answers = new ArrayList<>();
	/** Q&A notices for a user: talk/news.jsp rows plus to (receiver), read and notified. */
	public final List<JSONObject> news = new ArrayList<>();
	/** Profile visits {uid (visitor), uid2 (visited), time}. */
	public final List<JSONObject> visits = new ArrayList<>();
	/** Follows, as "uid>uid2". */
	public final Set<String> follows = new LinkedHashSet<>();
	/** Since when uid follows uid2 ("uid>uid2" -> ms); blocks, "uid>uid2" = uid put uid2 on the blacklist, in order. */
	public final Map<String, Long> followed = new HashMap<>();
	public final Set<String> blacks = new LinkedHashSet<>();
	/** Private notes {uid (writer), uid2 (about), t, time (ms), content}; reports {uid (reported), uid2 (reporter), reason, remark, msg, time}. */
	public final List<JSONObject> notes = new ArrayList<>();
	public final List<JSONObject> reports = new ArrayList<>();
	/** Ratings {id, uid (rater), uid2 (rated), item chat|talk, talk_id (the callid for a chat), answer_id, score, label (the grade), remark, labels, anon, show, time (ms)}. */
	public final List<JSONObject> comments = new ArrayList<>();
	/** Other settings file/update.one.jsp keeps: uid -> colum -> content (Settings). */
	public final Map<String, Map<String, String>> settings = new HashMap<>();
	/* Chats (Msg): "me>peer" -> the last i this user cleared (msg/clear.jsp), removed from the list
	 * (letters.del.jsp), or saw in the list (letters.read.jsp); quick phrases {id, uid, content}. */
	public final Map<String, Integer> cleared = new HashMap<>(), gone = new HashMap<>(), seen = new HashMap<>();
	public final List<JSONObject> phrases = new ArrayList<>();
	/** Install attribution: android id -> uid of the user whose share link that device opened. */
	public final Map<String, String> inviters = new HashMap<>();
	/** Certificates and school proofs: {id, uid, name, style (the colour, or school), pic, state (audit/ok/fail), time (ms)}. */
	public final List<JSONObject> certs = new ArrayList<>();
	/** Feedback sent with more/suggest.jsp: {uid, content, time}. */
	public final List<JSONObject> suggests = new ArrayList<>();
	/** Call bill logs uploaded by call_voice/bill.jsp: file name -> content. */
	public final Map<String, String> bills = new LinkedHashMap<>();
	/** Counsellor records: score changes {uid, score (after), num (signed), remark, time (ms)};
	 * charm changes {uid, name, num, remark, sum, time (ms)}. */
	public final List<JSONObject> scores = new ArrayList<>();
	public final List<JSONObject> cvalues = new ArrayList<>();

	/** Voice calls by callid: {callid, uid (caller), uid2, price, seconds, state, time, answer, beat, second, minutes, del, seen} (see Call). */
	public final Map<String, JSONObject> calls = new LinkedHashMap<>();

	/* Money (Pay, Gift). Rows newest last; balances and incomes move only through Pay.charge and Pay.earn. */
	/** Balance records as home/record.jsp lists them: {uid, name, num (signed), sum (balance after), remark, time, trade}. */
	public final List<JSONObject> records = new ArrayList<>();
	/** Recharges the payment provider reported paid, by out_trade_no: {uid, num, way, refunded}. */
	public final Map<String, JSONObject> orders = new LinkedHashMap<>();
	/** Income records as home/income.jsp lists them: {uid, name, num (signed), sum (income after), remark, time}. */
	public final List<JSONObject> incomes = new ArrayList<>();
	/** Withdrawal requests as home/withdraws.jsp lists them: {uid, num, account, state, time}. */
	public final List<JSONObject> withdraws = new ArrayList<>();
	/** Withdrawal accounts by uid, as file/account.get.jsp answers them: {pay, account, name, openid, wx_nick, wx_head}. */
	public final Map<String, JSONObject> accounts = new HashMap<>();

	/* Accounts. */
	/** role uid -> uid of the account that added it (role/add.jsp); the two are one family. */
	public final Map<String, String> roleOf = new LinkedHashMap<>();
	/** When each account was made (ms), for role/info.jsp. */
	public final Map<String, Long> made = new HashMap<>();
	/**
	 * Server announcements as letter/new.jsp sends them: {news_uid, news_id, title, content,
	 * text_cancel, text_ok, action_cancel, action_ok}; from the seed's "notices" (none ships) or addNotice.
	 */
	public final List<JSONObject> notices = new ArrayList<>();
	/** "uid>news_id" of the announcements a user confirmed (letter/read.jsp). */
	public final Set<String> noticesRead = new LinkedHashSet<>();
	/** uid -> the version_code that user chose to postpone (update/cancel.jsp). */
	public final Map<String, String> postponed = new HashMap<>();
	/** regist/give.jsp device profiles, as sent. */
	public final List<JSONObject> gives = new ArrayList<>();

	/** An announcement from its JSON text (from outside the server's class loader, e.g. a test). */
	public synchronized void addNotice(String json) throws Exception {
		notices.add(new JSONObject(json));
	}

	/** Changes a conf value while the server runs (e.g. a test publishing a new version_code); returns the old one. */
	public synchronized Object setConf(String key, Object value) throws Exception {
		Object old = conf.opt(key);
		conf.put(key, value);
		return old;
	}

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
			u.voice = o.optString("voice");
			u.online = o.optBoolean("online");
			u.work = o.optBoolean("work");
			u.state = o.optString("state", "ok");
			u.blockText = o.optString("block_text");
			users.put(u.uid, u);
			if (!u.cert.equals("")) certs.add(new JSONObject().put("id", "" + nextId++).put("uid", u.uid).put("name", u.cert)
					.put("style", "cyan").put("pic", "seed/cert/" + u.uid + ".png").put("state", "ok").put("time", System.currentTimeMillis()));
			nextUid = Math.max(nextUid, Integer.parseInt(u.uid) + 1);
		}
		JSONArray n = seed.optJSONArray("notices");
		for (int i = 0; n != null && i < n.length(); i++) notices.add(n.getJSONObject(i));
		JSONArray p = seed.getJSONArray("pics");
		for (int i = 0; i < p.length(); i++) pics.add(p.getJSONObject(i).put("id", "" + nextId++));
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
		made.put(u.uid, System.currentTimeMillis());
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
