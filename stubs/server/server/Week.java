package server;

/**
 * week/*: a counsellor's weekly schedule, seven days from Monday, each a span of hours. Kept as
 * the client sends it ("8,22|0,24|..."); shown as "08:00-22:00,...". No schedule shows every day
 * whole, for the counsellor to change and save.
 */
class Week {
	static void register() {
		Server.route("week/week.get.long.jsp", Week::get);
		Server.route("week/week.update.jsp", Week::update);
	}

	static String get(Req q) {
		Store.User u = Server.store().user(q.get("uid"));
		String week = u == null || u.week.equals("") ? "0,24|0,24|0,24|0,24|0,24|0,24|0,24" : u.week;
		StringBuilder out = new StringBuilder();
		for (String day : week.split("\\|")) {
			String[] h = day.split(",");
			if (out.length() > 0) out.append(",");
			out.append(hour(h[0])).append("-").append(hour(h[1]));
		}
		return out.toString();
	}

	static String hour(String h) {
		return (h.length() < 2 ? "0" : "") + h + ":00";
	}

	/** Plain text: ok, or what is wrong with the schedule (the client shows its own "saved"). */
	static String update(Req q) {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		if (u == null) return "请先登录";
		String week = q.get("week");
		String[] days = week.split("\\|");
		if (days.length != 7) return "日程应有7天";
		for (String day : days) {
			String[] h = day.split(",");
			int from, to;
			try {
				from = Integer.parseInt(h[0]);
				to = Integer.parseInt(h[1]);
			} catch (RuntimeException e) {
				return "时间不正确：" + day;
			}
			if (h.length != 2 || from < 0 || to > 24 || from >= to) return "时间不正确：" + day;
		}
		synchronized (s) {
			u.week = week;
		}
		return "ok";
	}
}
