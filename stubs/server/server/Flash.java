package server;

/**
 * flash/work.jsp: a counsellor going on duty (act=on), off duty (off), or on duty with the ranking
 * boost (flash, FlashActivity), which lists them first in the hall. On duty needs a schedule.
 */
class Flash {
	static void register() {
		Server.route("flash/work.jsp", Flash::work);
	}

	/** {code, msg}: ok, or why not (the client then offers the schedule screen). */
	static String work(Req q) throws Exception {
		Store s = Server.store();
		String act = q.get("act");
		synchronized (s) {
			Store.User u = s.user(q.get("uid"));
			if (u == null) return Server.json("code", "login", "msg", "请先登录").toString();
			if (!u.role.equals("angel")) return Server.json("code", "role", "msg", "成为倾听者后才能上班").toString();
			if (act.equals("off")) {
				u.work = false;
				u.online = false;
				u.flash = false;
				return Server.json("code", "ok", "msg", "已下班").toString();
			}
			if (!act.equals("on") && !act.equals("flash")) return Server.json("code", "act", "msg", "未知操作").toString();
			if (u.week.equals("")) return Server.json("code", "week", "msg", "您还没有设置接听时间，请先设置日程").toString();
			u.work = true;
			u.online = true;
			u.flash = act.equals("flash");
			return Server.json("code", "ok", "msg", u.flash ? "已开启闪单，您将排在大厅前列" : "已上班，用户可以呼叫您了").toString();
		}
	}
}
