package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * comment/*: ratings. A user rates a consult (item chat, by call id) or an answer to their
 * question (item talk); the rated user may hide a rating from their page, and so may its author.
 */
class Comment {
	static void register() {
		Server.route("comment/list.jsp", Comment::list);
		Server.route("comment/update.jsp", Comment::update);
		Server.route("comment/tag.jsp", Comment::tag);
		Server.route("comment/add.chat.jsp", q -> add(q, "chat"));
		Server.route("comment/add.talk.jsp", q -> add(q, "talk"));
		Server.route("comment/notify.info.jsp", Comment::notifyInfo);
	}

	/**
	 * act=send: what myuid is asked to rate (answers to their questions not rated yet), then the
	 * ratings they gave, newest first. act=receive: the ratings uid got; hidden ones only for uid.
	 */
	static String list(Req q) throws Exception {
		Store s = Server.store();
		String me = q.get("myuid");
		String uid = q.get("uid");
		String item = q.get("item");
		List<JSONObject> rows = new ArrayList<>();
		if (q.get("act").equals("send")) {
			for (JSONObject a : s.rows(s.answers, a -> (a.optString("uid").equals(uid) || a.optString("uid").equals("-" + uid))
					&& !a.optString("uid2").equals(uid))) {
				if (!s.rows(s.comments, c -> c.optString("uid").equals(uid) && c.optString("item").equals("talk")
						&& c.optString("answer_id").equals(a.optString("answer_id"))).isEmpty()) continue;
				Store.User p = s.user(a.optString("uid2"));
				rows.add(Server.json("id", "", "uid", a.optString("uid2"), "nick", p == null ? "" : p.nick, "head", Home.head(p),
						"content", "回答了你的提问，请为TA的回答评分", "time", a.optString("time"), "score", "", "remark", "",
						"btn_act", "update", "btn_text", "去评价", "talk_id", a.optString("talk_id"), "answer_id", a.optString("answer_id"),
						"item", "talk"));
			}
		}
		List<JSONObject> given = new ArrayList<>();
		boolean send = q.get("act").equals("send");
		for (JSONObject c : s.rows(s.comments, c -> (send ? c.optString("uid") : c.optString("uid2")).equals(uid)
				&& (item.equals("") || c.optString("item").equals(item)) && (send || c.optBoolean("show") || uid.equals(me)))) {
			boolean anon = c.optString("anon").equals("yes");
			Store.User p = s.user(send ? c.optString("uid2") : c.optString("uid"));
			boolean mine = me.equals(c.optString("uid")) || me.equals(c.optString("uid2"));
			given.add(Server.json("id", c.get("id"), "uid", !send && anon ? "0" : p == null ? "0" : p.uid,
					"nick", !send && anon ? "匿名用户" : p == null ? "" : p.nick, "head", !send && anon ? Home.head(null) : Home.head(p),
					"content", (send ? "你评价了TA的" : "评价了") + (c.optString("item").equals("talk") ? "回答" : "咨询") + "：" + c.optString("label"),
					"time", Server.time(c.getLong("time")), "score", c.getInt("score") + "分", "remark", Server.enc(c.optString("remark")),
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

	/** {grade: the labels, one per score from 1}. */
	static String tag(Req q) throws Exception {
		return Server.json("grade", Server.store().seed.getString("comment_grade")).toString();
	}

	/**
	 * A rating by uid of uid2, for a consult (callid) or an answer (talk_id, answer_id); rating
	 * the same one again replaces it.
	 */
	static String add(Req q, String item) throws Exception {
		Store s = Server.store();
		String[] grade = s.seed.getString("comment_grade").split(",");
		int score = q.num("score", 0);
		if (s.user(q.get("uid")) == null || s.user(q.get("uid2")) == null) return Server.json("code", "fail", "text", "用户不存在").toString();
		if (q.get("uid").equals(q.get("uid2"))) return Server.json("code", "fail", "text", "不能评价自己").toString();
		if (score < 1 || score > grade.length) return Server.json("code", "fail", "text", "请选择评分").toString();
		String talkId = item.equals("chat") ? q.get("callid") : q.get("talk_id");
		synchronized (s) {
			s.comments.removeIf(c -> c.optString("uid").equals(q.get("uid")) && c.optString("uid2").equals(q.get("uid2"))
					&& c.optString("item").equals(item) && c.optString("talk_id").equals(talkId)
					&& c.optString("answer_id").equals(q.get("answer_id")));
			s.comments.add(Server.json("id", "" + s.nextId(), "uid", q.get("uid"), "uid2", q.get("uid2"), "item", item,
					"talk_id", talkId, "answer_id", q.get("answer_id"), "score", score, "label", grade[score - 1],
					"remark", q.get("remark").trim(), "anon", q.get("anon").equals("yes") ? "yes" : "no", "show", true,
					"time", System.currentTimeMillis()));
		}
		return Server.json("code", "ok", "text", "评价成功", "labels", "", "comment_btn", "已评价 " + score + "分").toString();
	}

	/** Who rated (uid) and whether to tell the rated user (uid2). */
	static String notifyInfo(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		return Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "nick", u == null ? "" : u.nick, "head", Home.head(u),
				"notify", s.user(q.get("uid2")) == null ? "no" : "yes").toString();
	}
}
