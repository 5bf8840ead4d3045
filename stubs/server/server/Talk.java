package server;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * talk/*: questions ("talks") and their voice answers. The lists show the stored rows,
 * newest first.
 */
class Talk {
	static void register() {
		Server.route("talk/type.jsp", Talk::type);
		Server.route("talk/list.jsp", Talk::list);
		Server.route("talk/answer.join.jsp", Talk::answers);
		Server.route("talk/new.ask.jsp", Talk::newAsk);
		Server.route("talk/new.jsp", Talk::notice);
		Server.route("talk/news.read.jsp", Talk::newsRead);
		Server.route("talk/answer.conf.jsp", Talk::answerConf);
	}

	/** The recording screen's settings: the transcript length that unlocks the mode switch, my nick and head, how the transcript may be edited. */
	static String answerConf(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		return Server.json("mode_word_num", 20, "nick", u == null ? "" : u.nick, "head", Home.head(u), "edit", "yes").toString();
	}

	/** The categories, [{name, type}]. */
	static String type(Req q) throws Exception {
		return Server.store().seed.getJSONArray("talk_types").toString();
	}

	/** Questions of a category (type "0" = all), or of one user (uid2). */
	static String list(Req q) {
		Store s = Server.store();
		String type = q.get("type");
		String owner = q.get("uid2");
		List<JSONObject> rows = s.rows(s.talks, t -> (type.equals("") || type.equals("0") || type.equals(t.optString("type")))
				&& (owner.equals("") || owner.equals(t.optString("uid")) || ("-" + owner).equals(t.optString("uid"))));
		Collections.reverse(rows);
		return Server.page(rows, q, q.num("page_size", 20));
	}

	/** Answers of one user (uid is an account), or of a category (uid "0" = all, else a type). */
	static String answers(Req q) {
		Store s = Server.store();
		String key = q.get("uid");
		boolean user = s.user(key) != null;
		List<JSONObject> rows = s.rows(s.answers, a -> key.equals("") || key.equals("0")
				|| (user ? key.equals(a.optString("uid2")) : key.equals(a.optString("type"))));
		Collections.reverse(rows);
		return Server.page(rows, q, q.num("page_size", 20));
	}

	/** {text}: how many questions came after the newest one the client shows. */
	static String newAsk(Req q) throws Exception {
		Store s = Server.store();
		int id = q.num("id", Integer.MAX_VALUE);
		int n = s.rows(s.talks, t -> t.optInt("id") > id).size();
		return Server.json("text", n == 0 ? "" : "有" + n + "个新提问，点击查看").toString();
	}

	/** {title, content, notice_data, head}: the oldest Q&A notice not yet shown to this user, or an empty title. */
	static String notice(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		JSONObject n = null;
		synchronized (s) {
			for (JSONObject o : s.news) {
				if (o.optString("to").equals(uid) && !o.optBoolean("notified")) {
					o.put("notified", true);
					n = o;
					break;
				}
			}
		}
		if (n == null) return Server.json("title", "", "content", "", "notice_data", "", "head", "").toString();
		return Server.json("title", n.optString("nick"), "content", Server.decode(n.optString("content")),
				"notice_data", "com.jalvinor.qingsu.TalkNewsActivity", "head", n.optString("head")).toString();
	}

	static String newsRead(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		synchronized (s) {
			for (JSONObject o : s.news) {
				if (o.optString("to").equals(uid)) o.put("state", "read");
			}
		}
		return "ok";
	}
}
