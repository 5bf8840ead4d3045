package server;

/**
 * msg/auto.*: a counsellor's automatic replies, one for when they are online and one for when
 * they are not. A user opening a chat is answered once, while the counsellor has not written to
 * them yet; the reply is stored as the counsellor's message.
 */
class Auto {
	static void register() {
		Server.route("msg/auto.info.jsp", Auto::info);
		Server.route("msg/auto.update.jsp", Auto::update);
		Server.route("msg/auto.reply.jsp", Auto::reply);
	}

	/** The settings of uid2; state and show_* tell the chat of user uid whether a reply is due. */
	static String info(Req q) throws Exception {
		Store.User u2 = Server.store().user(q.get("uid2"));
		if (u2 == null) u2 = new Store.User();
		String state = state(u2);
		String due = due(q.get("uid"), u2) ? "yes" : "no";
		return Server.json("state", state, "auto_on", u2.autoOn, "auto_off", u2.autoOff,
				"auto_on_text", Server.enc(u2.autoOnText), "auto_off_text", Server.enc(u2.autoOffText),
				"show_on", due, "show_off", due).toString();
	}

	static String state(Store.User u) {
		return Hall.present(u) && u.work ? "online" : "offline";
	}

	/** Whether the counsellor has written nothing to this user yet. */
	static boolean due(String uid, Store.User u2) {
		Store s = Server.store();
		if (s.user(uid) == null || u2.uid == null) return false;
		return s.rows(s.msgs, m -> u2.uid.equals(m.optString("uid")) && uid.equals(m.optString("uid2"))).isEmpty();
	}

	/** Plain text ok. */
	static String update(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			if (u == null) return "请先登录";
			u.autoOn = q.get("auto_on").equals("yes") ? "yes" : "no";
			u.autoOff = q.get("auto_off").equals("yes") ? "yes" : "no";
			u.autoOnText = q.get("auto_on_text");
			u.autoOffText = q.get("auto_off_text");
			return "ok";
		}
	}

	/** Stores the counsellor's reply to the user of sid, when it is the one due and their setting is on. */
	static String reply(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			Store.User u2 = s.user(q.get("uid2"));
			if (u == null || u2 == null) return "no";
			boolean on = state(u2).equals("online");
			String text = on ? u2.autoOnText : u2.autoOffText;
			if (!(on ? u2.autoOn : u2.autoOff).equals("yes") || !q.get("state").equals(state(u2))
					|| !q.get("content").equals(text) || text.equals("") || !due(u.uid, u2)) return "no";
			Msg.add(s, u2.uid, u.uid, "text", text, true);
			return "ok";
		}
	}
}
