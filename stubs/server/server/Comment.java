package server;

import java.util.List;

import org.json.JSONObject;

/**
 * comment/*: rating the other side after a call (the grades, the rating, who to notify) and the
 * ratings a user has received, with their average.
 */
class Comment {
	/** Scores 1 to 5, in order. */
	static final String GRADE = "很不满意,不满意,一般,满意,非常满意";

	static void register() {
		Server.route("comment/tag.jsp", Comment::tag);
		Server.route("comment/add.chat.jsp", Comment::addChat);
		Server.route("comment/notify.info.jsp", Comment::notifyInfo);
		Server.route("comment/list.jsp", Comment::list);
		Server.route("comment/info.jsp", Comment::info);
	}

	static String tag(Req q) throws Exception {
		return Server.json("grade", GRADE).toString();
	}

	/** The caller rates the callee of a call that was answered, once: a second rating replaces the first. */
	static String addChat(Req q) throws Exception {
		Store s = Server.store();
		int score = q.num("score", 0);
		synchronized (s) {
			JSONObject c = s.calls.get(q.get("callid"));
			if (c == null || !c.getString("uid").equals(q.get("uid")) || !c.getString("uid2").equals(q.get("uid2"))
					|| c.getLong("answer") == 0 || score < 1 || score > 5) return "fail";
			s.comments.removeIf(o -> o.optString("callid").equals(q.get("callid")));
			s.comments.add(Server.json("id", "" + s.nextId(), "item", "chat", "uid", q.get("uid"), "uid2", q.get("uid2"),
					"callid", q.get("callid"), "score", score, "remark", q.get("remark"), "anon", q.get("anon"),
					"time", System.currentTimeMillis()));
			Store.User a = s.user(q.get("uid2"));
			a.score = String.format("%.1f", s.comments.stream().filter(o -> o.optString("uid2").equals(a.uid))
					.mapToInt(o -> o.optInt("score")).average().orElse(5));
		}
		return "ok";
	}

	/** Who the rating's notice goes from (uid, with nick and head) and to (uid2). */
	static String notifyInfo(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		return Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "nick", u == null ? "" : u.nick,
				"head", Home.head(u), "notify", u == null ? "no" : "yes").toString();
	}

	static List<JSONObject> received(Store s, Req q) {
		return s.rows(s.comments, o -> o.optString("uid2").equals(q.get("uid")) && o.optString("item").equals(q.get("item")));
	}

	/** The ratings uid received for item, newest first; an anonymous rater shows no name. */
	static String list(Req q) throws Exception {
		Store s = Server.store();
		List<JSONObject> rows = new java.util.ArrayList<>();
		for (JSONObject o : received(s, q)) {
			boolean anon = o.optString("anon").equals("yes");
			Store.User u = s.user(o.optString("uid"));
			rows.add(0, Server.json("id", o.optString("id"), "uid", anon ? "0" : u.uid, "nick", anon ? "匿名用户" : u.nick,
					"head", Home.head(anon ? null : u), "content", GRADE.split(",")[o.optInt("score") - 1],
					"time", Server.time(o.optLong("time")), "score", o.optInt("score") + "分", "remark", Server.enc(o.optString("remark")),
					"btn_act", "", "btn_text", "", "item", o.optString("item"), "talk_id", "", "answer_id", ""));
		}
		return Server.page(rows, q, 20);
	}

	/** The average score uid received for item (5.0 with none yet) and how many ratings. */
	static String info(Req q) throws Exception {
		List<JSONObject> rows = received(Server.store(), q);
		double avg = rows.stream().mapToInt(o -> o.optInt("score")).average().orElse(5);
		return Server.json("score", String.format("%.1f", avg), "score_num", "" + rows.size()).toString();
	}
}
