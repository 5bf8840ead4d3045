package server;

import org.json.JSONObject;

/**
 * Server announcements: letter/new.jsp carries the first one the user has not confirmed yet, so a
 * poll that reaches no screen, or a popup put off with its cancel button, comes again; once the
 * user confirms it (ok, which calls letter/read.jsp) it is not shown again.
 */
class Notice {
	static void register() {
		Server.route("letter/read.jsp", Notice::read);
	}

	/** Puts the user's next announcement into a letter/new.jsp answer (title and content URL-encoded). */
	static void fill(JSONObject poll, Store.User u) throws Exception {
		if (u == null || !u.state.equals("ok")) return;
		Store s = Server.store();
		JSONObject n = null;
		synchronized (s) {
			for (JSONObject o : s.notices) {
				if (!s.noticesRead.contains(u.uid + ">" + o.getString("news_id"))) {
					n = o;
					break;
				}
			}
		}
		if (n == null) return;
		poll.put("title", Server.enc(n.optString("title")));
		poll.put("content", Server.enc(n.optString("content")));
		for (String k : new String[] {"text_cancel", "text_ok", "action_cancel", "action_ok", "news_uid", "news_id"}) {
			poll.put(k, n.optString(k));
		}
	}

	static String read(Req q) {
		Store s = Server.store();
		synchronized (s) {
			s.noticesRead.add(q.get("uid") + ">" + q.get("news_id"));
		}
		return "ok";
	}
}
