package server;

/**
 * block/*: the start gate. A blocked or deleted account gets the body BlockActivity reads (it
 * holds "exit", which sends the client there): a blocked one is told why in a dialog and stays on
 * that screen; a deleted one is told in a toast and the app closes (exit "yes").
 */
class Block {
	static void register() {
		Server.route("block/check.jsp", Block::check);
		Server.route("block/info.jsp", Block::info);
	}

	static String check(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		if (u != null && !q.get("android_id").equals("")) u.aid = q.get("android_id");
		if (u == null || u.state.equals("ok")) return Server.json("state", "ok").toString();
		boolean del = u.state.equals("del");
		return Server.json("state", u.state, "content", u.blockText, "toast", del ? "yes" : "no",
				"alert", del ? "no" : "yes", "change", "no", "exit", del ? "yes" : "no").toString();
	}

	/** Plain text: why the account is blocked. */
	static String info(Req q) {
		Store.User u = Server.store().user(q.get("uid"));
		return u == null ? "" : u.blockText;
	}
}
