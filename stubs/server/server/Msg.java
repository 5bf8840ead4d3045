package server;

import org.json.JSONArray;
import org.json.JSONObject;

/** msg/*: private chat. */
class Msg {
	static void register() {
		Server.route("msg/state.jsp", Msg::state);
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
}
