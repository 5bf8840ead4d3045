package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * role/*: several accounts on one device. An account adds roles (accounts of their own, without a
 * phone); the account and its roles are one family, listed together and switched between on a
 * device where one of them has checked in.
 */
class Role {
	static void register() {
		Server.route("role/info.jsp", Role::info);
		Server.route("role/add.jsp", Role::add);
		Server.route("role/login.jsp", Role::login);
		Server.route("role/del.jsp", Role::del);
	}

	/** The uid of the family's main account. */
	static String main(Store s, String uid) {
		synchronized (s) {
			String owner = s.roleOf.get(uid);
			return owner == null ? uid : owner;
		}
	}

	/** The family's live accounts, the main one first. */
	static List<Store.User> family(Store s, String main) {
		List<Store.User> out = new ArrayList<>();
		synchronized (s) {
			for (Store.User u : s.users(u -> u.uid.equals(main) || main.equals(s.roleOf.get(u.uid)))) {
				if (!u.state.equals("del")) out.add(u);
			}
		}
		return out;
	}

	/** Rows {uid (main), uid2 (this account), nick, t}; uid == uid2 marks the main account. */
	static String info(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		if (me == null) return "[]";
		String main = main(s, me.uid);
		List<JSONObject> rows = new ArrayList<>();
		for (Store.User u : family(s, main)) {
			Long made = s.made.get(u.uid);
			rows.add(Server.json("uid", main, "uid2", u.uid, "nick", u.nick, "t", made == null ? "" : Server.time(made)));
		}
		return Server.page(rows, q, 20);
	}

	/** {remark, uid}: uid > 0 is the new role; else remark says why not. */
	static String add(Req q) throws Exception {
		Store s = Server.store();
		String nick = q.get("nick").trim();
		synchronized (s) {
			Store.User me = s.bySid(q.get("sid"));
			if (me == null) return Server.json("remark", "请先登录", "uid", 0).toString();
			if (nick.equals("") || nick.length() > 7) return Server.json("remark", "昵称为1到7个字", "uid", 0).toString();
			if (!s.users(u -> u.nick.equals(nick) && !u.state.equals("del")).isEmpty()) {
				return Server.json("remark", "昵称“" + nick + "”已被使用", "uid", 0).toString();
			}
			Store.User r = s.addUser("");
			r.nick = nick;
			r.gender = q.get("gender");
			r.aid = me.aid;
			s.roleOf.put(r.uid, main(s, me.uid));
			return Server.json("remark", "", "uid", Integer.parseInt(r.uid)).toString();
		}
	}

	/** {uid, sid} of the role, when the device (aid) is one a member of its family checked in from; else uid "0". */
	static String login(Req q) throws Exception {
		Store s = Server.store();
		Store.User r = s.user(q.get("uid"));
		String aid = q.get("aid");
		if (r != null && !r.state.equals("del") && !aid.equals("")) {
			for (Store.User u : family(s, main(s, r.uid))) {
				if (aid.equals(u.aid)) return Server.json("uid", r.uid, "sid", r.sid).toString();
			}
		}
		return Server.json("uid", "0", "sid", "").toString();
	}

	/** Deletes a role of the caller's family (never the main account). */
	static String del(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Store.User me = s.bySid(q.get("sid"));
			Store.User r = s.user(q.get("uid"));
			if (me == null || r == null || !s.roleOf.containsKey(r.uid) || !main(s, r.uid).equals(main(s, me.uid))) return "no";
			s.roleOf.remove(r.uid);
			r.state = "del";
			r.blockText = "该账号已删除";
			r.sid = s.newSid();
		}
		return "ok";
	}
}
