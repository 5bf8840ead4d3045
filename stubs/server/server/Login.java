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
		Server.route("login/phone.conf.jsp", Login::phoneConf);
		Server.route("login/wx.show.jsp", Login::wxShow);
		Server.route("login/wx.conf.jsp", Login::wxConf);
	}

	/** {state, update, ping}: update is "yes" when the seed names a newer version_code; no ping is asked for. */
	static String check(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		boolean old = q.num("version_code", 0) < s.conf.optInt("version_code");
		return Server.json("state", u == null ? "ok" : u.state, "update", old ? "yes" : "no", "ping", "").toString();
	}

	static String code(Req q) throws Exception {
		Store s = Server.store();
		String phone = q.get("phone");
		if (!s.useCode(phone, q.get("code"))) return answer(null, "验证码不正确", "code");
		Store.User u;
		String act;
		synchronized (s) {
			u = s.byPhone(phone);
			act = u == null ? "regist" : "login";
			if (u == null) u = s.addUser(phone);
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

	static String answer(Store.User u, String msg, String act) throws Exception {
		return Server.json("uid", u == null ? "0" : u.uid, "sid", u == null ? "" : u.sid, "msg", msg,
				"role", u == null ? "" : u.role, "act", act, "nick", u == null ? "" : u.nick).toString();
	}

	/** The one-tap login's business id (its SDK is a stand-in that finds no SIM number). */
	static String phoneConf(Req q) throws Exception {
		return Server.json("businessId", Server.store().conf.optString("businessId")).toString();
	}

	/** Whether the login screen offers WeChat. */
	static String wxShow(Req q) throws Exception {
		return Server.json("show", Server.store().conf.optString("wx_show", "no"), "privacy", "false").toString();
	}

	/** The WeChat app id the app asks WeChat to sign in with (WeChat itself is a stand-in, not installed). */
	static String wxConf(Req q) throws Exception {
		return Server.json("appid", "wx-local").toString();
	}
}
