package server;

/**
 * file/*: the own profile's settings a counsellor works with: the call price within the limit of
 * the level, phone calls allowed, the daily message cap; file/state.jsp shows them.
 */
class File {
	static void register() {
		Server.route("file/price.max.jsp", File::priceMax);
		Server.route("file/update.one.jsp", File::updateOne);
		Server.route("file/state.jsp", File::state);
	}

	static final double MIN = 0.5;

	/** The highest price per minute a level may ask: 1 yuan, and half a yuan more for each level above 0. */
	static double max(Store.User u) {
		int level;
		try {
			level = Integer.parseInt(u.level);
		} catch (NumberFormatException e) {
			level = 0;
		}
		return 1 + 0.5 * Math.max(0, level);
	}

	static String num(double v) {
		return v == Math.floor(v) ? "" + (long) v : "" + v;
	}

	static String roleText(Store.User u) {
		if (!u.role.equals("angel")) return "普通用户";
		return u.level.equals("-1") ? "倾听者（审核中）" : u.level.equals("0") ? "实习倾听者" : "倾听者 " + u.level + "级";
	}

	static String priceMax(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) u = new Store.User();
		String remark = "通话资费按分钟计算，可设置 " + num(MIN) + " 至 " + num(max(u)) + " 元/分钟。\n等级越高，可设置的资费上限越高。";
		return Server.json("price", u.price, "min", num(MIN), "max", num(max(u)), "role", u.role, "level", u.level,
				"level_img", s.conf.optString("level_img") + u.level + ".png", "role_text", roleText(u),
				"remark", Server.enc(remark)).toString();
	}

	/** Plain text ok, or why the value is refused. */
	static String updateOne(Req q) {
		Store s = Server.store();
		String colum = q.get("colum"), content = q.get("content").trim();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			if (u == null) return "请先登录";
			switch (colum) {
				case "price_voice":
					double p;
					try {
						p = Double.parseDouble(content);
					} catch (NumberFormatException e) {
						return "价格不正确";
					}
					if (p < MIN) return "价格不能低于" + num(MIN) + "元/分钟";
					if (p > max(u) + 1e-9) return "价格不能高于" + num(max(u)) + "元/分钟";
					u.price = num(Math.round(p * 10) / 10.0);
					return "ok";
				case "phone_chat":
					if (!content.equals("yes") && !content.equals("no")) return "设置不正确";
					u.phoneChat = content;
					return "ok";
				case "msg_day_max":
					int n;
					try {
						n = Integer.parseInt(content);
					} catch (NumberFormatException e) {
						return "条数不正确";
					}
					if (n < 1) return "条数不正确";
					u.msgDayMax = n;
					return "ok";
				default:
					return "不能修改此项：" + colum;
			}
		}
	}

	/** The union FileActivity, ChatSetActivity and MsgDayActivity read. */
	static String state(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) u = new Store.User();
		return Server.json("head", Home.head(u), "head_state", u.head.equals("") ? "未上传" : "", "phone", u.phone,
				"role", u.role, "role_text", roleText(u), "level_img", s.conf.optString("level_img") + u.level + ".png",
				"introduce", Server.enc(u.introduce), "say", Server.enc(u.say), "topic", u.topic, "cert", u.cert, "school", "",
				"price_voice", u.price.equals("") ? "未设置" : u.price + "元/分钟",
				"msg_day_max", u.msgDayMax, "phone_chat", u.phoneChat,
				"phone_yes", "用户可以通过专线电话呼叫您", "phone_no", "用户不能通过专线电话呼叫您").toString();
	}
}
