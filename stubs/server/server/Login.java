package server;

/**
 * login/*: the launch check and signing in. An unknown number signing in by SMS code becomes
 * a new account (act "regist", and the client goes on to RegistFileActivity).
 */
class Login {
	static void register() {
		Server.route("login/check.jsp", Login::check);
		Server.route("login/login.code.jsp", Login::code);
		Server.route("login/login.do.jsp", Login::password);
		Server.route("login/pass.set.jsp", Login::passSet);
		Server.route("login/wx.conf.jsp", Login::wxConf);
		Server.route("login/phone.conf.jsp", Login::phoneConf);
		Server.route("login/wx.show.jsp", Login::wxShow);
	}

	/**
	 * {state, update, ping}: update is "yes" when the server holds a newer version_code that this
	 * user has not postponed (update/cancel.jsp); no ping is asked for.
	 */
	static String check(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		boolean old = q.num("version_code", 0) < s.conf.optInt("version_code")
				&& !Update.postponed(q.get("uid"));
		return Server.json("state", u == null ? "ok" : u.state, "update", old ? "yes" : "no", "ping", "").toString();
	}

	/**
	 * A new number becomes a new account; from the sign-up screens (RegistActivity) the client also
	 * sends the nickname, gender and password chosen there, which the new account takes.
	 */
	static String code(Req q) throws Exception {
		Store s = Server.store();
		String phone = q.get("phone");
		if (!s.useCode(phone, q.get("code"))) return answer(null, "验证码不正确", "code");
		Store.User u;
		String act;
		synchronized (s) {
			u = s.byPhone(phone);
			act = u == null ? "regist" : "login";
			if (u == null) {
				u = s.addUser(phone);
				if (!q.get("nick").trim().equals("")) u.nick = q.get("nick").trim();
				u.gender = q.get("gender");
				u.password = q.get("password");
			}
		}
		return answer(u, act.equals("login") ? "登录成功" : "注册成功", act);
	}

	static String password(Req q) throws Exception {
		Store.User u = Server.store().byPhone(q.get("phone"));
		if (u == null || u.password.equals("") || !u.password.equals(q.get("password"))) {
			return answer(null, "手机号或密码不正确", "login");
		}
		return answer(u, "登录成功", "login");
	}

	/** {act}: "code" for a wrong code, "ok" once the account of that phone has the new password. */
	static String passSet(Req q) throws Exception {
		Store s = Server.store();
		String phone = q.get("phone");
		if (!s.useCode(phone, q.get("code"))) return Server.json("act", "code").toString();
		synchronized (s) {
			Store.User u = s.byPhone(phone);
			if (u == null || q.get("password").equals("")) return Server.json("act", "no").toString();
			u.password = q.get("password");
		}
		return Server.json("act", "ok").toString();
	}

	static String answer(Store.User u, String msg, String act) throws Exception {
		return Server.json("uid", u == null ? "0" : u.uid, "sid", u == null ? "" : u.sid, "msg", msg,
				"role", u == null ? "" : u.role, "act", act, "nick", u == null ? "" : u.nick).toString();
	}

	/** The one-tap login's business id (its SDK is a stand-in that finds no SIM number). */
	static String phoneConf(Req q) throws Exception {
		return Server.json("businessId", Server.store().conf.optString("businessId")).toString();
	}

	/** The WeChat app id (the WeChat SDK is a stand-in: WeChat is not installed here). */
	static String wxConf(Req q) throws Exception {
		return Server.json("appid", Server.store().conf.optString("wx_appid")).toString();
	}

	/** Whether the login screen offers WeChat. */
	static String wxShow(Req q) throws Exception {
		return Server.json("show", Server.store().conf.optString("wx_show", "no"), "privacy", "false").toString();
	}
}
