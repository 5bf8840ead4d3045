package server;

/** update/*: whether a newer version is out (the seed's version_code), and where it is. */
class Update {
	static void register() {
		Server.route("update/check.jsp", Update::check);
		Server.route("update/get.jsp", Update::get);
		Server.route("update/cancel.jsp", q -> "ok");
	}

	static String check(Req q) throws Exception {
		boolean old = q.num("version_code", 0) < Server.store().conf.optInt("version_code");
		return Server.json("update", old ? "yes" : "no").toString();
	}

	static String get(Req q) throws Exception {
		Store s = Server.store();
		return Server.json("version_code", "" + s.conf.optInt("version_code"), "mode", "normal",
				"url", "download:" + Server.HOST + "app/qingsu-" + s.conf.optInt("version_code") + ".apk",
				"content", Server.enc("新版本" + s.conf.optInt("version_code") + "已发布")).toString();
	}
}
