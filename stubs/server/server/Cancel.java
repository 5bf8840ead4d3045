package server;

/**
 * cancel/*: deleting an account. The pages are the seed's documents; after cancel/submit.jsp the
 * account is "del": its number is free again, its session ends, and the block check turns away a
 * device that still holds it.
 */
class Cancel {
	static void register() throws Exception {
		for (String name : new String[] {"note", "confirm", "notice"}) {
			Server.route("cancel/" + name + ".jsp", q -> Doc.page(Server.store().seed.getJSONObject("docs").getJSONObject("cancel." + name)));
		}
		Server.route("cancel/submit.jsp", Cancel::submit);
	}

	static String submit(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			if (u == null) return "no such account";
			u.state = "del";
			u.blockText = "该账号已注销";
			u.phone = "";
			u.password = "";
			u.sid = s.newSid();
		}
		return "ok";
	}
}
