package server;

/** more/*: feedback. */
class More {
	static void register() {
		Server.route("more/suggest.jsp", More::suggest);
	}

	static String suggest(Req q) throws Exception {
		Store s = Server.store();
		if (q.get("content").trim().equals("")) return "内容不能为空";
		s.add(s.suggests, Server.json("uid", q.get("uid"), "content", q.get("content").trim(), "time", System.currentTimeMillis()));
		return "ok";
	}
}
