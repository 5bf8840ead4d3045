package server;

import java.util.ArrayList;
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
		found.sort(Comparator.comparing(u -> !present(u)));
		List<JSONObject> rows = new ArrayList<>();
		for (Store.User u : found) rows.add(row(u));
		return Server.page(rows, q, 20);
	}

	static boolean present(Store.User u) {
		return u.online || Server.connected(u.uid);
	}

	/** A counsellor as HallAngelAdapter and HallAdapter read one. */
	static JSONObject row(Store.User u) throws Exception {
		return Server.json("uid", u.uid, "gender", u.gender, "age", "" + u.age, "say", Server.enc(u.say),
				"nick", u.nick, "cert", u.cert, "topic", u.topic, "head", Home.head(u),
				"price", u.price.equals("") ? "" : u.price + "元/分钟",
				"state", u.work ? "free" : "silent", "online", present(u) ? "yes" : "no", "chat", "no",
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
