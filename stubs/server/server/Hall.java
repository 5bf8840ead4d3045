package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** hall/*: browsing the counsellors ("angels"). */
class Hall {
	static void register() {
		Server.route("hall/get.jsp", Hall::get);
		Server.route("hall/banner.jsp", Hall::banner);
		Server.route("hall/search.type.angel.jsp", Hall::byType);
		Server.route("hall/top.jsp", Hall::top);
	}

	/**
	 * type=angel: every angel not in invisible mode, present ones first; type=uid / type=nick: the angels found by
	 * that key (the nick key comes URL-encoded with every % turned into @).
	 */
	static String get(Req q) throws Exception {
		Store s = Server.store();
		String type = q.get("type");
		String key = type.equals("nick") ? Server.decode(q.get("key").replace('@', '%')) : q.get("key");
		List<Store.User> found = s.users(u -> u.role.equals("angel") && !u.hide.equals("yes")
				&& (type.equals("uid") ? u.uid.equals(key) : !type.equals("nick") || (!key.equals("") && u.nick.contains(key))));
		found.sort(Comparator.comparing((Store.User u) -> !u.flash).thenComparing(u -> !present(u)));
		List<JSONObject> rows = new ArrayList<>();
		for (Store.User u : found) rows.add(row(u));
		return Server.page(rows, q, 20);
	}

	/** The angels whose topics hold the name of the seed category of that type, present ones first. */
	static String byType(Req q) throws Exception {
		Store s = Server.store();
		String name = "";
		JSONArray cats = s.seed.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			if (cats.getJSONObject(i).getString("type").equals(q.get("type"))) name = cats.getJSONObject(i).getString("name");
		}
		String topic = name;
		List<Store.User> found = s.users(u -> u.role.equals("angel") && !topic.equals("")
				&& Arrays.asList(u.topic.split(",")).contains(topic));
		found.sort(Comparator.comparing(u -> !present(u)));
		List<JSONObject> rows = new ArrayList<>();
		for (Store.User u : found) rows.add(row(u));
		return Server.page(rows, q, 20);
	}

	/**
	 * People an angel served in the ranking's span: each rated chat is one, and sum_all adds those
	 * served before (the seed's count). sum_week is the last 7 days, sum_month this calendar month.
	 */
	static int served(Store.User u, String type) {
		Store s = Server.store();
		Calendar from = Calendar.getInstance();
		if (type.equals("sum_week")) from.add(Calendar.DAY_OF_MONTH, -7);
		if (type.equals("sum_month")) {
			from.set(Calendar.DAY_OF_MONTH, 1);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
		}
		long since = type.equals("sum_all") ? 0 : from.getTimeInMillis();
		return s.rows(s.comments, c -> c.optString("uid2").equals(u.uid) && c.optString("item").equals("chat")
				&& c.optLong("time") >= since).size() + (type.equals("sum_all") ? u.served : 0);
	}

	static List<Store.User> ranking(String type) {
		List<Store.User> angels = Server.store().users(u -> u.role.equals("angel"));
		angels.sort(Comparator.comparing((Store.User u) -> -served(u, type)).thenComparing(u -> -u.served));
		return angels;
	}

	/** An angel's place (1-based) in the ranking of that type. */
	static int rank(Store.User u, String type) {
		return ranking(type).indexOf(u) + 1;
	}

	/** type sum_week / sum_month / sum_all: every angel by people served in that span, as TopAdapter reads it. */
	static String top(Req q) throws Exception {
		Store s = Server.store();
		String type = q.get("type");
		if (!type.equals("sum_week") && !type.equals("sum_month") && !type.equals("sum_all")) return "[]";
		String span = type.equals("sum_week") ? "近7天" : type.equals("sum_month") ? "本月" : "累计";
		JSONArray a = new JSONArray();
		List<Store.User> angels = ranking(type);
		for (int i = 0; i < angels.size(); i++) {
			Store.User u = angels.get(i);
			a.put(Server.json("num", i + 1, "uid", u.uid, "nick", u.nick, "head", Home.head(u),
					"remark", span + "服务" + served(u, type) + "人次",
					"level_img", s.conf.optString("level_img") + u.level + ".png"));
		}
		return a.toString();
	}

	static boolean present(Store.User u) {
		return u.online || Server.connected(u.uid);
	}

	/** A counsellor as HallAngelAdapter and HallAdapter read one. */
	static JSONObject row(Store.User u) throws Exception {
		return Server.json("uid", u.uid, "gender", u.gender, "age", "" + u.age, "say", Server.enc(u.say),
				"nick", u.nick, "cert", u.cert, "topic", u.topic, "head", Home.head(u),
				"price", u.price.equals("") ? "" : u.price + "元/分钟",
				"state", u.flash ? "flash" : u.work ? "free" : "silent", "online", present(u) ? "yes" : "no", "chat", "no",
				"level", u.level, "rank", "", "record", "已服务<font color='#ff7a00'>" + u.served + "</font>人次",
				"address", u.address, "voice", u.voice);
	}

	/** The banner as com.my.Banner reads it: XML whose children (attr, image, text, ...) come from the seed in order. */
	static String banner(Req q) throws Exception {
		JSONArray items = Server.store().seed.getJSONArray("banner");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<banner>");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String tag = item.getString("tag");
			x.append("<").append(tag).append(">");
			Iterator<String> keys = item.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				if (k.equals("tag")) continue;
				x.append("<").append(k).append(">").append(xml(item.getString(k))).append("</").append(k).append(">");
			}
			x.append("</").append(tag).append(">");
		}
		return x.append("</banner>").toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
