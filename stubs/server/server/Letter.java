package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** letter/*: the main poll, and the list of conversations built from the stored messages. */
class Letter {
	static void register() {
		Server.route("letter/new.jsp", Letter::poll);
		Server.route("letter/letters.jsp", Letter::letters);
		Server.route("letter/letters.del.jsp", Msg::lettersDel);
	}

	/**
	 * Every key Refresh.New2 reads. An unknown uid (an account this server does not hold)
	 * answers state "logout", which logs the client out. A server announcement not yet sent to
	 * the user fills the popup keys (Notice); the banner notice keys stay empty. The notification
	 * settings are the defaults (the app's own tones).
	 */
	static String poll(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		Store.User u = s.user(uid);
		int unread = s.rows(s.msgs, m -> Msg.listed(m, uid) && Msg.unread(m, uid)).size();
		JSONObject o = Server.json("foreground", "no", "new_letter", "" + unread, "new_msg", "" + unread,
				"title", "", "content", "", "text_cancel", "", "text_ok", "", "action_cancel", "", "action_ok", "",
				"news_uid", "", "news_id", "", "notice_id", "", "title_notice", "", "action_notice", "",
				"role", u == null ? "user" : u.role,
				"ifly_appid", s.conf.optString("ifly_appid"),
				"vip", "no", "svip", "no",
				"phone", u == null || u.phone.equals("") ? "no" : u.phone,
				"state", u == null ? "logout" : u.state,
				"mqtt_server", Server.MQTT).putOpt("text_size", Settings.get(uid, "text_size"))
				.put("notify_call", notify(uid, "call", "app")).put("notify_msg", notify(uid, "msg", "app"))
				.put("notify_visit", notify(uid, "visit", "app")).put("notify_vibrate", notify(uid, "vibrate", "yes"))
				.put("notify_banner", notify(uid, "banner", "yes"));
		Notice.fill(o, u);
		return o.toString();
	}

	/** One of the notification choices NotifyActivity saves as the setting notify, or its default. */
	static String notify(String uid, String key, String dflt) throws Exception {
		String saved = Settings.get(uid, "notify");
		return saved == null ? dflt : new JSONObject(saved).optString(key, dflt);
	}

	/** One row per peer, newest conversation first: its last message and how many from the peer are unread. */
	static String letters(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		if (me == null) return "[]";
		Map<String, JSONObject> last = new HashMap<>();
		Map<String, Integer> unread = new HashMap<>();
		for (JSONObject m : s.rows(s.msgs, m -> Msg.listed(m, me.uid))) {
			boolean in = me.uid.equals(m.getString("uid2"));
			String peer = in ? m.getString("uid") : m.getString("uid2");
			if (!last.containsKey(peer) || last.get(peer).getLong("time") <= m.getLong("time")) last.put(peer, m);
			if (Msg.unread(m, me.uid)) unread.merge(peer, 1, Integer::sum);
		}
		List<Map.Entry<String, JSONObject>> peers = new ArrayList<>(last.entrySet());
		peers.sort(Comparator.comparingLong(e -> -e.getValue().optLong("time")));
		List<JSONObject> rows = new ArrayList<>();
		for (Map.Entry<String, JSONObject> e : peers) {
			JSONObject m = e.getValue();
			Store.User p = s.user(e.getKey());
			rows.add(Server.json("id", m.get("i"), "uid", e.getKey(), "uid2", me.uid,
					"nick", p == null ? "" : p.nick, "head", Home.head(p),
					"content", Server.enc(preview(m)), "time", Server.time(m.getLong("time")),
					"num", "" + unread.getOrDefault(e.getKey(), 0), "talk", "", "item", "msg", "remark", ""));
		}
		JSONObject talk = Talk.letter(me.uid);
		if (talk != null) rows.add(0, talk);
		return Server.page(rows, q, 20);
	}

	/** What the list shows of a message: the text itself, or the kind of message. */
	static String preview(JSONObject m) {
		switch (m.optString("type")) {
		case "text": case "auto": return m.optString("content");
		case "chat": return "[对话]";
		case "voice": return "[语音]";
		case "image": return "[图片]";
		case "gift": return "[礼物]";
		default: return "[消息]";
		}
	}
}
