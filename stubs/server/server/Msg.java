package server;

import org.json.JSONArray;
import org.json.JSONObject;

/** msg/*: private chat. */
class Msg {
	static void register() {
		Server.route("msg/state.jsp", Msg::state);
		Server.route("msg/report.jsp", Msg::report);
	}

	/** The paid text chats this user is in, as a bare array (the client drops timers not listed). */
	static String state(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		JSONArray a = new JSONArray();
		for (JSONObject c : s.rows(s.chats, c -> c.optString("uid").equals(uid))) {
			a.put(Server.json("uid2", c.get("uid2"), "state", c.get("state"), "chat_second", c.get("chat_second"),
					"seconds", c.get("seconds"), "role", c.get("role")));
		}
		return a.toString();
	}

	/** POST uid (the peer), uid2 (me), content ("id:<id>-<text>"), id: the message is reported. */
	static String report(Req q) throws Exception {
		Store s = Server.store();
		if (s.user(q.get("uid")) == null || s.user(q.get("uid2")) == null) return "no such user";
		s.add(s.reports, Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "reason", "消息", "remark", q.get("content"),
				"msg", q.get("id"), "time", System.currentTimeMillis()));
		return "ok";
	}
}
