package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * comment/*: ratings one user gives another after a chat (item chat) or on an answer (item talk),
 * the grades a rating picks from and who its notice goes to.
 */
class Comment {
	/** Scores 1 to 5, in order. */
	static final String GRADE = "很不满意,不满意,一般,满意,非常满意";

	static void register() {
		Server.route("comment/tag.jsp", Comment::tag);
		Server.route("comment/notify.info.jsp", Comment::notifyInfo);
		Server.route("comment/info.jsp", Comment::info);
		Server.route("comment/list.jsp", Comment::list);
		Server.route("comment/add.chat.jsp", Comment::add);
		Server.route("comment/add.talk.jsp", Comment::add);
	}

	static String tag(Req q) throws Exception {
		return Server.json("grade", GRADE).toString();
	}

	/** Who the rating's notice goes from (uid, with nick and head) and to (uid2). */
	static String notifyInfo(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		return Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "nick", u == null ? "" : u.nick,
				"head", Home.head(u), "notify", u == null ? "no" : "yes").toString();
	}

	/** The ratings uid received, of one item ("" = both). */
	static List<JSONObject> received(String uid, String item) {
		Store s = Server.store();
		return s.rows(s.comments, c -> c.optString("uid2").equals(uid) && (item.equals("") || c.optString("item").equals(item)));
	}

	static int count(String uid, String item) {
		return received(uid, item).size();
	}

	/** The mean of the ratings received, one decimal; with none, the account's own score for chats and "0" for answers. */
	static String score(Store.User u, String item) {
		List<JSONObject> got = received(u.uid, item);
		if (got.isEmpty()) return item.equals("talk") ? "0" : u.score;
		double sum = 0;
		for (JSONObject c : got) sum += c.optInt("score");
		return String.format("%.1f", sum / got.size());
	}

	/** {score, score_num} of uid's ratings of item. */
	static String info(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		if (u == null) return Server.json("score", "0", "score_num", "0").toString();
		return Server.json("score", score(u, q.get("item")), "score_num", "" + count(u.uid, q.get("item"))).toString();
	}

	/**
	 * act=receive: the ratings uid received (item "" = both); act=send: those uid gave. Newest
	 * first; a received anonymous rating shows no rater, one with no words shows its grade.
	 */
	static String list(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid"), item = q.get("item");
		boolean send = q.get("act").equals("send");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject c : s.rows(s.comments, c -> c.optString(send ? "uid" : "uid2").equals(uid)
				&& (item.equals("") || c.optString("item").equals(item)))) {
			Store.User other = s.user(c.optString(send ? "uid2" : "uid"));
			boolean anon = !send && c.optString("anon").equals("yes");
			rows.add(Server.json("id", c.get("id"), "uid", anon ? "0" : other.uid, "nick", anon ? "匿名用户" : other.nick,
					"head", Home.head(anon ? null : other),
					"content", c.getString("remark").equals("") ? GRADE.split(",")[c.getInt("score") - 1] : c.getString("remark"),
					"time", Server.time(c.getLong("time")), "score", c.getInt("score") + "分",
					"remark", Server.enc(c.getString("labels").replaceAll("^,", "")), "btn_act", "", "btn_text", "",
					"talk_id", c.get("talk_id"), "answer_id", c.get("answer_id"), "item", c.get("item")));
		}
		Collections.reverse(rows);
		return Server.page(rows, q, 20);
	}

	/**
	 * uid rates uid2: POST item, score (1-5), remark, anon (CommentDialog) or labels
	 * (CommentAddActivity). Rating the same call or answer again replaces the earlier rating; a
	 * call the server holds is rated only by its caller, once it was answered. "fail" when refused.
	 */
	static String add(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid"), uid2 = q.get("uid2");
		int score = q.num("score", 0);
		String item = q.path.contains("add.talk") ? "talk" : "chat";
		String of = item.equals("talk") ? q.get("answer_id") : q.get("callid");
		JSONObject call = item.equals("chat") ? s.calls.get(of) : null;
		if (!Users.pair(s, uid, uid2) || score < 1 || score > 5 || call != null && (!call.optString("uid").equals(uid)
				|| !call.optString("uid2").equals(uid2) || call.optLong("answer") == 0)) return "fail";
		JSONObject row = Server.json("id", "" + s.nextId(), "uid", uid, "uid2", uid2, "item", item, "score", score,
				"remark", q.get("remark"), "labels", q.get("labels"), "anon", q.get("anon").equals("yes") ? "yes" : "no",
				"talk_id", item.equals("talk") ? q.get("talk_id") : of, "answer_id", q.get("answer_id"), "of", of,
				"time", System.currentTimeMillis());
		synchronized (s) {
			if (!of.equals("")) s.comments.removeIf(c -> c.optString("uid").equals(uid) && c.optString("uid2").equals(uid2)
					&& c.optString("item").equals(item) && c.optString("of").equals(of));
			s.comments.add(row);
			if (item.equals("chat")) s.user(uid2).score = score(s.user(uid2), "chat");
		}
		return Server.json("labels", q.get("labels"), "comment_btn", "").toString();
	}
}
