package server;

/** act/add.jsp: the app's event beacons (active, regist, pay), kept as sent. */
class Act {
	static void register() {
		Server.route("act/add.jsp", Act::add);
	}

	static String add(Req q) throws Exception {
		Store s = Server.store();
		s.add(s.acts, Server.json("uid", q.get("uid"), "act", q.get("act"), "content", q.get("content"),
				"brand", q.get("brand"), "aid", q.get("aid"), "oaid", q.get("oaid"),
				"version_code", q.get("version_code"), "product", q.get("product"),
				"time", System.currentTimeMillis()));
		return "ok";
	}
}
