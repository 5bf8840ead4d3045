package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** home/*: the user's own dashboard: head and cover, privacy switches, fans, follows and visitors, the blacklist. */
class Home {
	static void register() {
		Server.route("home/info.jsp", Home::info);
		Server.route("home/head.update.jsp", q -> picture(q, true));
		Server.route("home/cover.update.jsp", q -> picture(q, false));
		Server.route("home/hide.jsp", Home::hide);
		Server.route("home/table.jsp", Home::table);
		Server.route("home/black.jsp", Home::black);
		Server.route("home/black.del.jsp", Home::blackDel);
	}

	/** A user's head URL; users with none (and a logged-out visitor) get the seed's default. */
	static String head(Store.User u) {
		Store s = Server.store();
		if (u == null) return s.conf.optString("guest_head");
		return u.head.equals("") ? s.conf.optString("default_head") : Server.abs(u.head);
	}

	/** Every key HomeFragment.showInfo reads; a sid that is no account gets the logged-out view. */
	static String info(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		String uid = u == null ? "0" : u.uid;
		boolean angel = u != null && u.role.equals("angel");
		int fans, follows, visitors;
		synchronized (s) {
			fans = (int) s.follows.stream().filter(f -> f.endsWith(">" + uid)).count();
			follows = (int) s.follows.stream().filter(f -> f.startsWith(uid + ">")).count();
			visitors = (int) s.visits.stream().filter(v -> v.optString("uid2").equals(uid)).map(v -> v.optString("uid")).distinct().count();
		}
		return Server.json("head2", head(u),
				"head_state", u == null || u.head.equals("") ? "no" : "ok",
				"nick", u == null ? "未登录" : u.nick,
				"uid_service", s.conf.optString("uid_service"),
				"say", Server.enc(u == null ? "" : u.say),
				"sum", money(u == null ? 0 : u.balance), "income", money(u == null ? 0 : u.income),
				"new_call", u == null ? 0 : Call.unseen(s, u.uid), "new_comment", 0,
				"score_angel", u == null ? "" : u.score,
				"fans_num", fans, "fans_new", 0, "visitor_num", visitors, "follow_num", follows,
				"cvalue", u == null ? 0 : u.cvalue,
				"state_style", angel ? (u.flash ? "flash" : u.work ? "free" : "silent") : "",
				"state_text", angel ? (u.flash ? "闪单中" : u.work ? "空闲中" : "休息中") : "",
				"role", u == null ? "user" : u.role,
				"level", u == null ? "0" : u.level,
				"level_img", s.conf.optString("level_img") + (u == null ? "0" : u.level) + ".png",
				"gender", u == null ? "" : u.gender,
				"price_voice", u == null ? "" : u.price,
				"btn_set_visible", angel ? "true" : "false",
				"day_minutes", u == null ? "0" : "" + Call.minutes(s, u.uid, "day"), "day_tip", "分钟",
				"month_minutes", u == null ? "0" : "" + Call.minutes(s, u.uid, "month"), "month_tip", "分钟",
				"talk_score", "0", "talk_score_tip", "", "score", "0", "score_tip", "").toString();
	}

	static String money(double v) {
		return v == Math.floor(v) ? "" + (long) v : String.format("%.2f", v);
	}

	/**
	 * head.update.jsp / cover.update.jsp: the picture an upload kept (a path below img/) becomes
	 * the head or the cover; an empty url sets the default cover. Plain text ok, or why not.
	 */
	static String picture(Req q, boolean head) {
		Store s = Server.store();
		String url = q.get("url");
		if (!url.equals("") && !url.startsWith("http") && s.file("img/" + url) == null) return "图片不存在";
		if (head && url.equals("")) return "请上传头像";
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			if (u == null) return "请先登录";
			if (head) u.head = url;
			else u.cover = url;
		}
		return "ok";
	}

	/** The three privacy switches and what each means. */
	static String hide(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		if (u == null) u = new Store.User();
		return Server.json("hide", u.hide, "hide_foot", u.hideFoot, "hide_rich", u.hideRich,
				"hide_yes", "已隐身：你不出现在大厅，主页只显示头像和昵称", "hide_no", "未隐身：别人可以在大厅找到你",
				"foot_yes", "访问别人的主页不留下足迹", "foot_no", "访问别人的主页会出现在对方的访客里",
				"rich_yes", "别人看不到你收到的礼物", "rich_no", "别人可以看到你收到的礼物").toString();
	}

	/** table=fans|follow|visitor: the users, newest first; a visitor once, at the last visit. */
	static String table(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		String table = q.get("table");
		Map<String, Long> who = new LinkedHashMap<>();
		synchronized (s) {
			if (table.equals("visitor")) {
				for (JSONObject v : s.visits) {
					if (v.optString("uid2").equals(uid)) {
						who.remove(v.optString("uid"));
						who.put(v.optString("uid"), v.optLong("time"));
					}
				}
			} else {
				for (String f : s.follows) {
					String[] p = f.split(">");
					if (table.equals("fans") && p[1].equals(uid)) who.put(p[0], s.followed.getOrDefault(f, 0L));
					if (table.equals("follow") && p[0].equals(uid)) who.put(p[1], s.followed.getOrDefault(f, 0L));
				}
			}
		}
		List<JSONObject> rows = new ArrayList<>();
		for (Map.Entry<String, Long> e : who.entrySet()) {
			Store.User u = s.user(e.getKey());
			if (u == null) continue;
			rows.add(Server.json("uid", u.uid, "nick", u.nick, "head", head(u), "time", e.getValue() == 0 ? "" : Server.time(e.getValue())));
		}
		Collections.reverse(rows);
		return Server.page(rows, q, 20);
	}

	/** The users uid put on the blacklist, newest first: {uid, nick, head}. */
	static String black(Req q) throws Exception {
		Store s = Server.store();
		List<JSONObject> rows = new ArrayList<>();
		synchronized (s) {
			for (String b : s.blacks) {
				String[] p = b.split(">");
				if (p[0].equals(q.get("uid"))) rows.add(Server.json("uid", p[1], "nick", s.user(p[1]).nick, "head", head(s.user(p[1]))));
			}
		}
		Collections.reverse(rows);
		return Server.page(rows, q, 20);
	}

	/** Takes uid2 off uid's blacklist. */
	static String blackDel(Req q) {
		Store s = Server.store();
		synchronized (s) {
			s.blacks.remove(q.get("uid") + ">" + q.get("uid2"));
		}
		return "ok";
	}
}
