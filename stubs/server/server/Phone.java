package server;

/** phone/*: binding a phone number to the signed-in account, or changing it, with an SMS code. */
class Phone {
	static void register() {
		Server.route("phone/save.jsp", Phone::save);
	}

	/**
	 * {act}: "code" for a wrong code; "no" when the sid is no account or another account holds the
	 * number; "ok" once the account holds it (and the password, when one is sent).
	 */
	static String save(Req q) throws Exception {
		Store s = Server.store();
		String phone = q.get("phone");
		if (!s.useCode(phone, q.get("code"))) return Server.json("act", "code").toString();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			Store.User other = s.byPhone(phone);
			if (u == null || other != null && other != u) return Server.json("act", "no").toString();
			u.phone = phone;
			if (!q.get("password").equals("")) u.password = q.get("password");
		}
		return Server.json("act", "ok").toString();
	}
}
