package server;

/**
 * click/get.jsp: a logged-out device reports itself; the answer names the user who invited it
 * (whose share link this device opened), or "0".
 */
class Click {
	static void register() {
		Server.route("click/get.jsp", Click::get);
	}

	static String get(Req q) throws Exception {
		Store s = Server.store();
		s.add(s.clicks, Server.json("aid", q.get("aid"), "brand", q.get("brand"), "model", q.get("model"),
				"version", q.get("version"), "api", q.get("api"), "battery", q.get("battery"),
				"time", System.currentTimeMillis()));
		String inviter;
		synchronized (s) {
			inviter = s.inviters.get(q.get("aid"));
			if (inviter == null) inviter = Share.attribute(q);
		}
		return Server.json("uid", inviter == null ? "0" : inviter).toString();
	}
}
