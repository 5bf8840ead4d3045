package server;

import java.util.HashMap;
import java.util.Map;

/**
 * file/update.one.jsp: one setting of a user (colum = content), kept per user. letter/new.jsp
 * hands the chat's text size and the notification choices back to the app.
 */
class Settings {
	/** uid -> colum -> content, as saved. */
	static final Map<String, Map<String, String>> saved = new HashMap<>();

	static void register() {
		Server.route("file/update.one.jsp", Settings::updateOne);
	}

	/** The saved value, or null. */
	static synchronized String get(String uid, String colum) {
		Map<String, String> m = saved.get(uid);
		return m == null ? null : m.get(colum);
	}

	/** POST (or GET) sid, colum, content: plain text ok, or why not. */
	static String updateOne(Req q) {
		Store.User u = Server.store().bySid(q.get("sid"));
		if (u == null) return "请先登录";
		if (q.get("colum").equals("")) return "缺少字段";
		synchronized (Settings.class) {
			saved.computeIfAbsent(u.uid, k -> new HashMap<>()).put(q.get("colum"), q.get("content"));
		}
		return "ok";
	}
}
