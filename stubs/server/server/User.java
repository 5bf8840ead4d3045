package server;

import java.util.HashMap;
import java.util.Map;

/**
 * user/*: a user's page as another user sees it, and following. Opening a page leaves a visit
 * (unless the visitor hides footprints); an invisible user's page shows only its header.
 */
class User {
	/** When each follow ("uid>uid2") was made. */
	static final Map<String, Long> followTimes = new HashMap<>();

	static void register() {
		Server.route("user/info.jsp", User::info);
		Server.route("user/follow.jsp", User::follow);
		Server.route("user/follow.check.jsp", User::followCheck);
	}

	static synchronized long followed(String follow) {
		return followTimes.getOrDefault(follow, 0L);
	}

	/** Every key UserActivity reads; the viewer is myuid. */
	static String info(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		Store.User me = s.user(q.get("myuid"));
		if (u == null) return Server.json("hide", "yes", "nick", "", "head", Home.head(null), "role", "user", "level_img", "",
				"cover", "", "score", "0", "score_num", "0", "talk_score", "0", "voice", "").toString();
		boolean other = me == null || !me.uid.equals(u.uid);
		if (me != null && other && !me.hideFoot.equals("yes")) {
			s.add(s.visits, Server.json("uid", me.uid, "uid2", u.uid, "time", System.currentTimeMillis()));
		}
		int fans, comments;
		synchronized (s) {
			fans = (int) s.follows.stream().filter(f -> f.endsWith(">" + u.uid)).count();
			comments = (int) s.comments.stream().filter(c -> c.optString("uid2").equals(u.uid)).count();
		}
		boolean angel = u.role.equals("angel");
		return Server.json("hide", other && u.hide.equals("yes") ? "yes" : "no",
				"nick", u.nick, "head", Home.head(u), "role", u.role,
				"level_img", s.conf.optString("level_img") + u.level + ".png", "cover", Server.abs(u.cover),
				"score", u.score, "score_num", "" + comments, "talk_score", "0", "voice", u.voice,
				"gift_num", other && u.hideRich.equals("yes") ? "保密" : "0",
				"feed_num", "" + s.rows(s.feeds, f -> f.optString("uid").equals(u.uid)).size(),
				"ask_num", "" + s.rows(s.talks, t -> t.optString("uid").equals(u.uid)).size(),
				"answer_num", s.rows(s.answers, a -> a.optString("uid2").equals(u.uid)).size(),
				"fans_num", "" + fans, "cert", u.cert, "topic", u.topic,
				"day_minutes", "0", "rank", "", "cust_num", "" + u.served, "avg", "", "total", "", "rebuy_rate", "",
				"buy_rate", "", "response_rate", "", "play_rate_text", "",
				"state_text", angel ? (u.work ? "空闲中" : "休息中") : "", "state_style", angel ? (u.work ? "free" : "silent") : "",
				"address", u.address, "file", (u.gender.equals("boy") ? "男" : u.gender.equals("girl") ? "女" : "") + (u.age > 0 ? " " + u.age + "岁" : ""),
				"chat_time", "", "last", "", "school", u.school,
				"introduce", Server.enc(u.introduce), "say", Server.enc(u.say), "gender", u.gender,
				"online", Hall.present(u) ? "yes" : "no", "price", angel && !u.price.equals("") ? u.price + "元/分钟" : "").toString();
	}

	/** act=add|del; plain text for the toast. */
	static String follow(Req q) {
		Store s = Server.store();
		String key = q.get("uid") + ">" + q.get("uid2");
		if (s.user(q.get("uid")) == null || s.user(q.get("uid2")) == null) return "用户不存在";
		if (q.get("uid").equals(q.get("uid2"))) return "不能关注自己";
		synchronized (s) {
			if (q.get("act").equals("del")) {
				s.follows.remove(key);
				return "已取消关注";
			}
			if (s.follows.add(key)) {
				synchronized (User.class) {
					followTimes.put(key, System.currentTimeMillis());
				}
			}
		}
		return "关注成功";
	}

	static String followCheck(Req q) {
		Store s = Server.store();
		synchronized (s) {
			return s.follows.contains(q.get("uid") + ">" + q.get("uid2")) ? "yes" : "no";
		}
	}
}
