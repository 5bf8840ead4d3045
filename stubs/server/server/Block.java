package server;

/**
 * block/*: the start gate. A blocked account gets the body BlockActivity reads (it holds
 * "exit", which sends the client there).
 */
class Block {
	static void register() {
		Server.route("block/check.jsp", Block::check);
		Server.route("block/info.jsp", Block::info);
	}

	static String check(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		if (u == null || u.state.equals("ok")) return Server.json("state", "ok").toString();
		return Server.json("state", u.state, "content", u.blockText, "toast", "no", "alert", "yes",
				"change", "no", "exit", "no").toString();
	}

	/** Plain text: why the account is blocked. */
	static String info(Req q) {
		Store.User u = Server.store().user(q.get("uid"));
		return u == null ? "" : u.blockText;
	}
}
