package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * invite/*: the users a sharer brought: accounts that were used on a device attributed to the
 * sharer (see Share), as the app's beacons (act/add.jsp, e.g. "regist" after a first sign-in) tie
 * accounts to devices.
 */
class Invite {
	static void register() {
		Server.route("invite/info.jsp", Invite::info);
		Server.route("invite/note.jsp", Invite::note);
	}

	/** uid -> when it was first seen on one of the inviter's devices, oldest first. */
	static Map<String, Long> invited(String inviter) {
		Store s = Server.store();
		Map<String, Long> out = new LinkedHashMap<>();
		synchronized (s) {
			for (JSONObject a : s.acts) {
				// the regist beacon names the new account in its content (its uid may still be 0)
				String uid = a.optString("act").equals("regist") ? a.optString("content") : a.optString("uid");
				if (inviter.equals(s.inviters.get(a.optString("aid"))) && s.user(uid) != null && !uid.equals(inviter)) {
					out.putIfAbsent(uid, a.optLong("time"));
				}
			}
		}
		return out;
	}

	/** The invited users, newest first. */
	static String info(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		if (me == null) return "[]";
		List<JSONObject> rows = new ArrayList<>();
		for (Map.Entry<String, Long> e : invited(me.uid).entrySet()) {
			Store.User u = s.user(e.getKey());
			rows.add(0, Server.json("uid", u.uid, "nick", u.nick, "head", Home.head(u), "time", Server.time(e.getValue())));
		}
		return Server.page(rows, q, 20);
	}

	/** Plain text (URL-encoded): the invite code and how many came. */
	static String note(Req q) {
		Store.User u = Server.store().user(q.get("uid"));
		if (u == null) return Server.enc("登录后才能邀请好友");
		return Server.enc("我的邀请码：" + u.uid + "\n把你的邀请链接分享给好友，好友下载注册后会出现在下面的列表里。已邀请" + invited(u.uid).size() + "人。");
	}
}
