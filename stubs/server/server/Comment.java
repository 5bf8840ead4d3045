package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * comment/*: ratings. A user rates a consult (item chat, by call id) or an answer to their
 * question (item talk); the rated user may hide a rating from their page, and so may its author.
 * A call the server holds is rated only by its caller, once it was answered.
 */
class Comment {
	static void register() {
		Server.route("comment/tag.jsp", Comment::tag);
		Server.route("comment/notify.info.jsp", Comment::notifyInfo);
		Server.route("comment/info.jsp", Comment::info);
		Server.route("comment/list.jsp", Comment::list);
		Server.route("comment/update.jsp", Comment::update);
		Server.route("comment/add.chat.jsp", q -> add(q, "chat"));
		Server.route("comment/add.talk.jsp", q -> add(q, "talk"));
	}

	static String[] grades() {
		return Server.store().seed.optString("comment_grade").split(",");
	}

	/** {grade: the labels, one per score from 1}. */
	static String tag(Req q) throws Exception {
		return Server.json("grade", Server.store().seed.getString("comment_grade")).toString();
	}

	/** Who rated (uid) and whether to tell the rated user (uid2). */
	static String notifyInfo(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		return Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "nick", u == null ? "" : u.nick, "head", Home.head(u),
				"notify", s.user(q.get("uid2")) == null ? "no" : "yes").toString();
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
	 * act=send: what myuid is asked to rate (answers to their questions not rated yet), then the
	 * ratings uid gave; act=receive: the ratings uid got, hidden ones only for uid. Newest first;
	 * a received anonymous rating shows no rater; one with no words says its grade.
	 */
	static String list(Req q) throws Exception {
		Store s = Server.store();
		String me = q.get("myuid"), uid = q.get("uid"), item = q.get("item");
		boolean send = q.get("act").equals("send");
		List<JSONObject> rows = new ArrayList<>();
		if (send) {
			for (JSONObject a : s.rows(s.answers, a -> Talk.talk(a.optString("talk_id")) != null
					&& Talk.talk(a.optString("talk_id")).optString("uid").equals(uid) && !a.optString("uid").equals(uid))) {
				if (!s.rows(s.comments, c -> c.optString("uid").equals(uid) && c.optString("item").equals("talk")
						&& c.optString("answer_id").equals(a.optString("id"))).isEmpty()) continue;
				Store.User p = s.user(a.optString("uid"));
				rows.add(Server.json("id", "", "uid", a.optString("uid"), "nick", p == null ? "" : p.nick, "head", Home.head(p),
						"content", "回答了你的提问，请为TA的回答评分", "time", Server.time(a.getLong("time")), "score", "", "remark", "",
						"btn_act", "update", "btn_text", "去评价", "talk_id", a.optString("talk_id"), "answer_id", a.optString("id"),
						"item", "talk"));
			}
		}
		List<JSONObject> given = new ArrayList<>();
		for (JSONObject c : s.rows(s.comments, c -> c.optString(send ? "uid" : "uid2").equals(uid)
				&& (item.equals("") || c.optString("item").equals(item)) && (send || c.optBoolean("show") || uid.equals(me)))) {
			boolean anon = !send && c.optString("anon").equals("yes");
			Store.User p = s.user(c.optString(send ? "uid2" : "uid"));
			boolean mine = me.equals(c.optString("uid")) || me.equals(c.optString("uid2"));
			given.add(Server.json("id", c.get("id"), "uid", anon || p == null ? "0" : p.uid, "nick", anon ? "匿名用户" : p == null ? "" : p.nick,
					"head", Home.head(anon ? null : p),
					"content", !c.optString("remark").equals("") ? c.optString("remark")
							: (send ? "你评价了TA的" : "评价了") + (c.optString("item").equals("talk") ? "回答" : "咨询") + "：" + c.optString("label"),
					"time", Server.time(c.getLong("time")), "score", c.getInt("score") + "分",
					"remark", Server.enc(c.optString("labels").replaceAll("^,", "")),
					"btn_act", !mine ? "" : c.optBoolean("show") ? "hide" : "show", "btn_text", !mine ? "" : c.optBoolean("show") ? "隐藏" : "公开",
					"talk_id", c.optString("talk_id"), "answer_id", c.optString("answer_id"), "item", c.optString("item")));
		}
		Collections.reverse(given);
		rows.addAll(given);
		return Server.page(rows, q, 20);
	}

	/** item=show, content=yes|no: plain text for the alert. */
	static String update(Req q) throws Exception {
		Store s = Server.store();
		String me = q.get("myuid");
		synchronized (s) {
			for (JSONObject c : s.comments) {
				if (!c.optString("id").equals(q.get("id"))) continue;
				if (!c.optString("uid").equals(me) && !c.optString("uid2").equals(me)) return "不能修改别人的评价";
				if (!q.get("item").equals("show") || !q.get("content").matches("yes|no")) return "不能这样修改";
				c.put("show", q.get("content").equals("yes"));
				return q.get("content").equals("yes") ? "该评价已公开" : "该评价已隐藏";
			}
		}
		return "评价不存在";
	}

	/**
	 * uid rates uid2: POST score (1-5), remark, anon (CommentDialog) or labels (CommentAddActivity),
	 * for a consult (callid) or an answer (talk_id, answer_id); rating the same one again replaces
	 * it. A consult's first rating moves the counsellor's score: up for 4-5, down for 1-2.
	 * {code, text, labels, comment_btn}.
	 */
	static String add(Req q, String item) throws Exception {
		Store s = Server.store();
		String[] grade = grades();
		String uid = q.get("uid"), uid2 = q.get("uid2");
		int score = q.num("score", 0);
		String talkId = item.equals("chat") ? q.get("callid") : q.get("talk_id");
		JSONObject call = item.equals("chat") ? s.calls.get(talkId) : null;
		JSONObject answer = item.equals("talk") ? Talk.answer(q.get("answer_id")) : null, talk = answer == null ? null : Talk.talk(talkId);
		String refused = s.user(uid) == null || s.user(uid2) == null ? "用户不存在" : uid.equals(uid2) ? "不能评价自己"
				: score < 1 || score > grade.length ? "请选择评分"
				: call != null && (!call.optString("uid").equals(uid) || !call.optString("uid2").equals(uid2) || call.optLong("answer") == 0)
						? "只能评价自己打出并已接通的通话"
				: answer != null && (talk == null || !talk.optString("uid").equals(uid)) ? "只有提问者可以评分" : null;
		if (refused != null) return Server.json("code", "fail", "text", refused, "labels", "", "comment_btn", "").toString();
		synchronized (s) {
			if (answer != null) answer.put("score", "" + score).put("remark", q.get("remark").trim());
			boolean again = s.comments.removeIf(c -> c.optString("uid").equals(uid) && c.optString("uid2").equals(uid2)
					&& c.optString("item").equals(item) && c.optString("talk_id").equals(talkId)
					&& c.optString("answer_id").equals(q.get("answer_id")));
			s.comments.add(Server.json("id", "" + s.nextId(), "uid", uid, "uid2", uid2, "item", item,
					"talk_id", talkId, "answer_id", q.get("answer_id"), "score", score, "label", grade[score - 1],
					"remark", q.get("remark").trim(), "labels", q.get("labels"), "anon", q.get("anon").equals("yes") ? "yes" : "no",
					"show", true, "time", System.currentTimeMillis()));
			if (item.equals("chat") && !again && score != 3) Score.move(s.user(uid2), score > 3 ? 0.1 : -0.1, "通话评价：" + grade[score - 1]);
		}
		if (answer != null) Talk.addNews(answer.getString("uid"), uid, talkId, answer.getString("id"),
				"给你的回答评了" + score + "分" + (q.get("remark").trim().equals("") ? "" : "：" + q.get("remark").trim()), "comment");
		return Server.json("code", "ok", "text", "评价成功", "labels", q.get("labels"), "comment_btn", "已评价 " + score + "分").toString();
	}
}
