package server;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** feed/*: the moments. */
class Feed {
	static void register() {
		Server.route("feed/list.jsp", Feed::list);
		Server.route("feed/add.jsp", Feed::add);
		Server.route("feed/del.jsp", Feed::del);
	}

	/**
	 * Newest first; ?good=1 is every feed, ?uid= one poster's (anonymous ones too), ?item= one kind;
	 * ?id= (a feed linked from a chat) that one feed alone.
	 */
	static String list(Req q) {
		Store s = Server.store();
		String uid = q.get("uid");
		String item = q.get("item");
		String id = q.get("id");
		List<JSONObject> rows = s.rows(s.feeds, f -> !id.equals("") && !id.equals("0") ? id.equals(f.optString("id"))
				: (uid.equals("") || uid.equals(f.optString("uid")) || ("-" + uid).equals(f.optString("uid")))
				&& (item.equals("") || item.equals("all") || item.equals(f.optString("item"))));
		Collections.reverse(rows);
		return Server.page(rows, q, q.num("page_size", 20));
	}

	/**
	 * SayActivity's post {uid, item text|photo, title, content (plain, a lone picture inlined as
	 * [img:path?ratio=]), remark (photo: the pictures' paths, comma separated), anon yes|no}.
	 * An anonymous post is kept under the negative uid. Answers ok, or why nothing was kept.
	 */
	static String add(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) return "no such user";
		String item = q.get("item").equals("photo") ? "photo" : "text";
		if (q.get("content").trim().equals("") && q.get("remark").equals("")) return "empty";
		boolean anon = q.get("anon").equals("yes");
		s.add(s.feeds, Server.json("id", "" + s.nextId(), "uid", (anon ? "-" : "") + u.uid, "nick", anon ? "匿名" : u.nick,
				"head", Home.head(anon ? null : u), "gender", u.gender, "age", "" + u.age, "time", Server.time(System.currentTimeMillis()),
				"item", item, "title", q.get("title"), "content", Server.enc(q.get("content")), "remark", q.get("remark")));
		return "ok";
	}

	/** feed/del.jsp?sid=&id=: the poster takes one of their feeds away (an anonymous one too). */
	static String del(Req q) {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		if (u == null) return "no such user";
		synchronized (s) {
			return s.feeds.removeIf(f -> f.optString("id").equals(q.get("id"))
					&& f.optString("uid").replace("-", "").equals(u.uid)) ? "ok" : "no such feed";
		}
	}
}
