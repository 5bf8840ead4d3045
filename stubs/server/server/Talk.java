package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * talk/*: questions ("talks"), their voice and text answers, likes, praise, ratings, viewers,
 * notices and the owner's blocklist (Store.blacks); the editors' tools on them (text/*, pic/*). Rows are kept in the
 * store with plain values and turned into the keys each list reads when asked; lists are newest first.
 *
 * A talk: {id, uid, anon, title, content, type, price, num, second, time, state, url, uids,
 * paid, likes[], views[{uid, time}], pic}. An answer: {id, talk_id, uid, voice (file URL or ""),
 * second, voice_db, content, mode, time, praise[], reward, plays, score, remark, pic}. A notice:
 * {id, to, uid, talk_id, answer_id, content, item, time, state, notified}.
 */
class Talk {
	static void register() {
		Server.route("talk/type.jsp", Talk::type);
		Server.route("talk/ask.conf.jsp", Talk::askConf);
		Server.route("talk/add.jsp", Talk::add);
		Server.route("talk/list.jsp", Talk::list);
		Server.route("talk/new.ask.jsp", Talk::newAsk);
		Server.route("talk/info.jsp", Talk::info);
		Server.route("talk/like.act.jsp", Talk::like);
		Server.route("talk/act.jsp", Talk::act);
		Server.route("talk/notify.update.jsp", Talk::notifyUpdate);
		Server.route("talk/notify.view.jsp", Talk::viewers);
		Server.route("talk/answer.jsp", Talk::answers);
		Server.route("talk/answer.join.jsp", Talk::joined);
		Server.route("talk/answer.conf.jsp", Talk::answerConf);
		Server.route("talk/answer.add.jsp", Talk::answerAdd);
		Server.route("talk/answer.reward.auto.jsp", Talk::reward);
		Server.route("talk/answer.del.jsp", Talk::answerDel);
		Server.route("talk/answer.text.jsp", Talk::answerText);
		Server.route("talk/answer.pic.add.jsp", Talk::picAdd);
		Server.route("talk/praise.jsp", Talk::praise);
		Server.route("talk/praise.list.jsp", Talk::praiseList);
		Server.route("talk/play_rate.add.jsp", Talk::playRate);
		Server.route("talk/new.jsp", Talk::notice);
		Server.route("talk/news.jsp", Talk::news);
		Server.route("talk/news.act.jsp", Talk::newsAct);
		Server.route("talk/news.read.jsp", Talk::newsRead);
		Server.route("talk/black.list.jsp", Home::black);
		Server.route("talk/black.del.jsp", Home::blackDel);
		Server.route("talk/set.jsp", Talk::set);
		Server.route("talk/web.info.jsp", Talk::webInfo);
		Server.route("talk/web.update.jsp", Talk::webUpdate);
		Server.route("text/like.get.jsp", Talk::textGet);
		Server.route("text/like.set.jsp", Talk::textSet);
		Server.route("pic/list.jsp", Talk::picList);
		Server.route("pic/add.jsp", Talk::picPick);
	}

	// ---- helpers ----

	static JSONObject talk(String id) {
		Store s = Server.store();
		List<JSONObject> t = s.rows(s.talks, o -> o.optString("id").equals(id) && !o.optString("state").equals("del"));
		return t.isEmpty() ? null : t.get(0);
	}

	static JSONObject answer(String id) {
		Store s = Server.store();
		List<JSONObject> a = s.rows(s.answers, o -> o.optString("id").equals(id));
		return a.isEmpty() ? null : a.get(0);
	}

	static List<JSONObject> answersOf(String talkId) {
		Store s = Server.store();
		return s.rows(s.answers, a -> a.optString("talk_id").equals(talkId));
	}

	static Store.User me(Req q) {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		return u != null ? u : s.user(q.get("uid"));
	}

	/** A head as the talk screens load it: a path under the img host when it lies there. */
	static String rel(String head) {
		return head.startsWith(Server.IMG) ? head.substring(Server.IMG.length()) : head;
	}

	static boolean has(JSONArray a, String v) {
		for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(v)) return true;
		return false;
	}

	static void toggle(JSONObject row, String key, String v, boolean on) throws Exception {
		JSONArray a = row.optJSONArray(key);
		if (a == null) row.put(key, a = new JSONArray());
		for (int i = a.length() - 1; i >= 0; i--) if (a.optString(i).equals(v)) a.remove(i);
		if (on) a.put(v);
	}

	static String stateText(String state) {
		switch (state) {
		case "start": return "进行中";
		case "pause": return "已暂停";
		case "finish": return "已结束";
		default: return "已停止";
		}
	}

	/** Closes a running talk whose time is up. */
	static void expire(JSONObject t) throws Exception {
		if (t.optString("state").equals("start") && System.currentTimeMillis() > t.getLong("time") + t.getLong("second") * 1000) {
			t.put("state", "finish");
		}
	}

	/**
	 * Records a notice and pushes it to the user's devices over MQTT (an invitation as act ask,
	 * anything else as act talk); a notice pushed to a connected device counts as shown.
	 */
	static void addNews(String to, String from, String talkId, String answerId, String content, String item) throws Exception {
		if (to.equals(from)) return;
		Store s = Server.store();
		boolean pushed = Server.connected(to);
		JSONObject n = Server.json("id", "" + s.nextId(), "to", to, "uid", from, "talk_id", talkId, "answer_id", answerId,
				"content", content, "item", item, "time", System.currentTimeMillis(), "state", "new", "notified", pushed);
		s.add(s.news, n);
		if (!pushed) return;
		Store.User u = s.user(from);
		Call.publish("y" + to, Server.json("type", "msg", "act", item.equals("invite") ? "ask" : "talk",
				"id", n.getString("id"), "sender", from, "nick", u == null ? "" : u.nick, "head", Home.head(u),
				"content", Server.enc(content), "data", target(talkId), "uid", from, "talk_id", talkId).toString());
	}

	/** The screen a talk notice opens, as NoticeActivity reads it. */
	static String target(String talkId) {
		return "com.jalvinor.qingsu.TalkNewsActivity?talk_id=" + talkId;
	}

	// ---- asking ----

	/** The categories, [{name, type}]. */
	static String type(Req q) throws Exception {
		return Server.store().seed.getJSONArray("talk_types").toString();
	}

	/** {sum, remark, prices, times}: the balance, the rules, the bounties and time limits on offer. */
	static String askConf(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		return Server.json("sum", Home.money(u == null ? 0 : u.balance) + "元",
				"remark", Server.enc("<p>悬赏金额在提问时从余额中扣除，到期后按回答分配给回答者；未发放的部分可以退回。</p>"),
				"prices", s.seed.getJSONArray("ask_prices"), "times", s.seed.getJSONArray("ask_times")).toString();
	}

	/** {res, text}: ok (posted, the bounty taken from the balance), less (too little balance) or error. */
	static String add(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) return Server.json("res", "error", "text", "请先登录").toString();
		String title = q.get("title").trim();
		if (title.equals("")) return Server.json("res", "error", "text", "请填写标题").toString();
		int price = q.num("price", 0);
		JSONObject t;
		synchronized (s) {
			if (price > u.balance) {
				return Server.json("res", "less", "text", "余额不足，悬赏需要" + price + "元，当前余额" + Home.money(u.balance) + "元，请先充值").toString();
			}
			u.balance -= price;
			t = Server.json("id", "" + s.nextId(), "uid", u.uid, "anon", q.get("anon").equals("yes") ? "yes" : "no",
					"title", title, "content", q.get("content"), "type", q.get("type"), "price", price,
					"num", q.num("num", 0), "second", q.num("second", 10000000), "time", System.currentTimeMillis(),
					"state", "start", "url", q.get("url"), "uids", q.get("uids"), "paid", 0,
					"likes", new JSONArray(), "views", new JSONArray(), "pic", "");
			s.talks.add(t);
		}
		for (String invited : q.get("uids").split(",")) {
			if (s.user(invited) != null) addNews(invited, u.uid, t.getString("id"), "0", "邀请你回答：" + title, "invite");
		}
		return Server.json("res", "ok", "text", "发布成功").toString();
	}

	// ---- browsing ----

	/** A talk as AskAdapter reads it. */
	static JSONObject row(JSONObject t, String viewer) throws Exception {
		Store s = Server.store();
		expire(t);
		Store.User u = s.user(t.getString("uid"));
		boolean anon = t.optString("anon").equals("yes");
		StringBuilder answered = new StringBuilder(",");
		List<JSONObject> as = answersOf(t.getString("id"));
		for (JSONObject a : as) answered.append(a.getString("uid")).append(",");
		int price = t.getInt("price");
		return Server.json("uid", t.getString("uid"), "anon", t.optString("anon"),
				"nick", anon ? "匿名用户" : u == null ? "" : u.nick, "name", u == null ? "" : u.nick,
				"gender", u == null ? "" : u.gender, "age", "" + (u == null ? 0 : u.age),
				"head", anon ? s.conf.optString("default_head") : Home.head(u),
				"time", Server.time(t.getLong("time")), "content", Server.enc(t.optString("content")),
				"title", Server.enc(t.optString("title")), "id", t.getString("id"),
				"state", t.getString("state"), "state_text", stateText(t.getString("state")),
				"answer_num", as.size(), "price_text", price == 0 ? "" : price + "元", "answers", answered.toString());
	}

	/**
	 * Questions of a category (type "0" = all); with uid2, that user's (item user) or the ones
	 * they like (item like). Anonymous ones of a user are listed too: AskAdapter hides them from
	 * everyone but the asker.
	 */
	static String list(Req q) throws Exception {
		Store s = Server.store();
		String type = q.get("type");
		String owner = q.get("uid2");
		String item = q.get("item");
		String viewer = q.get("uid");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject t : s.rows(s.talks, t -> !t.optString("state").equals("del") && !t.optBoolean("hidden"))) {
			if (!(type.equals("") || type.equals("0") || type.equals(t.optString("type")))) continue;
			if (!owner.equals("")) {
				if (item.equals("like") ? !has(t.getJSONArray("likes"), owner) : !owner.equals(t.getString("uid"))) continue;
			}
			rows.add(row(t, viewer));
		}
		Collections.reverse(rows);
		return Server.page(rows, q, q.num("page_size", 20));
	}

	/** {text}: how many questions came after the newest one the client shows. */
	static String newAsk(Req q) throws Exception {
		Store s = Server.store();
		int id = q.num("id", Integer.MAX_VALUE);
		int n = s.rows(s.talks, t -> t.optInt("id") > id && !t.optString("state").equals("del")).size();
		return Server.json("text", n == 0 ? "" : "有" + n + "个新提问，点击查看").toString();
	}

	/** Every key TalkActivity reads; a deleted or unknown talk answers sid "". */
	static String info(Req q) throws Exception {
		Store s = Server.store();
		JSONObject t = talk(q.get("id"));
		String viewer = q.get("uid");
		if (t == null) return Server.json("sid", "").toString();
		String blank = "";
		synchronized (s) {
			expire(t);
			Store.User u = s.user(t.getString("uid"));
			boolean anon = t.optString("anon").equals("yes");
			boolean owner = viewer.equals(t.getString("uid"));
			List<JSONObject> as = answersOf(t.getString("id"));
			StringBuilder answers = new StringBuilder(",");
			StringBuilder praised = new StringBuilder();
			boolean answered = false;
			for (JSONObject a : as) {
				answers.append(a.getString("uid")).append(",");
				if (has(a.getJSONArray("praise"), viewer)) praised.append(a.getString("id")).append(",");
				answered |= a.getString("uid").equals(viewer);
			}
			String state = t.getString("state");
			if (!owner && blocked(t.getString("uid"), viewer)) state = "black";
			int price = t.getInt("price");
			int paid = (int) t.getDouble("paid");
			JSONObject o = Server.json("sid", t.getString("id"), "price", price, "price2", paid,
					"like_talk", has(t.getJSONArray("likes"), viewer) ? "yes" : "no", "like_num", t.getJSONArray("likes").length(),
					"btn_detail", price > 0 && paid > 0 ? "奖金分配详情" : blank, "anon", t.optString("anon"),
					"state", state, "state_text", state.equals("black") ? "你已被提问者屏蔽" : stateText(state),
					"answers", answers.toString(), "praise", praised.toString(),
					"uid", anon ? "-" + t.getString("uid") : t.getString("uid"),
					"content", Server.enc(t.optString("content") + (t.optString("pic").equals("") ? "" : "[img:" + t.optString("pic") + "]")),
					"title", Server.enc(t.optString("title")),
					"nick", anon ? "匿名用户" : u == null ? "" : u.nick,
					"head", rel(anon ? s.conf.optString("default_head") : Home.head(u)),
					"time", Server.time(t.getLong("time")), "answer", as.size() + "个回答",
					"view_num", "" + t.getJSONArray("views").length(),
					"gender", anon || u == null ? "" : u.gender, "age", anon || u == null ? "" : "" + u.age,
					"btn_answer_text", !owner && state.equals("start") && !answered ? "我来回答" : blank,
					"progress", price == 0 ? "" : "已发放" + paid + "元 / 共" + price + "元",
					"remark", Server.enc(price == 0 ? "" : "悬赏" + price + "元，前" + t.getInt("num") + "个回答分得奖金"),
					"answered", answered ? "yes" : "no");
			return o.toString();
		}
	}

	/** Likes (favourites) a talk; the client then reads like_talk and like_num again. */
	static String like(Req q) throws Exception {
		Store s = Server.store();
		JSONObject t = talk(q.get("id"));
		if (t == null || s.user(q.get("uid")) == null) return "error:no such talk";
		synchronized (s) {
			toggle(t, "likes", q.get("uid"), q.get("act").equals("add"));
		}
		return Server.json("code", "ok", "msg", "").toString();
	}

	/** {code, msg}: the owner pauses, restarts, deletes, or takes back the bounty not paid out. */
	static String act(Req q) throws Exception {
		Store s = Server.store();
		String act = q.get("act");
		JSONObject t = talk(q.get("id"));
		Store.User u = s.user(q.get("uid"));
		if (t == null) return Server.json("code", "fail", "msg", "问题不存在").toString();
		boolean owner = u != null && u.uid.equals(t.getString("uid"));
		boolean editor = u != null && (u.uid.equals("1000") || u.uid.equals("1001") || u.uid.equals("1002"));
		if (!owner && !(editor && act.equals("clear"))) return Server.json("code", "fail", "msg", "只有提问者可以操作").toString();
		synchronized (s) {
			expire(t);
			int left = t.getInt("price") - (int) t.getDouble("paid");
			switch (act) {
			case "pause":
				if (t.getString("state").equals("start")) t.put("state", "pause");
				return Server.json("code", "ok", "msg", "已暂停").toString();
			case "start":
				if (t.getString("state").equals("pause")) t.put("state", "start");
				return Server.json("code", "ok", "msg", "已开始").toString();
			case "stop":
				t.put("state", "stop");
				return Server.json("code", "ok", "msg", "已停止").toString();
			case "del":
			case "clear":
				if (left > 0 && !editor) return Server.json("code", act + "-fail-refund", "msg", "还有" + left + "元奖金未发放，请先退款再删除").toString();
				t.put("state", "del");
				if (act.equals("clear")) s.answers.removeIf(a -> a.optString("talk_id").equals(t.optString("id")));
				return Server.json("code", "ok", "msg", "删除成功").toString();
			case "refund-info":
				return Server.json("code", "ok", "msg", left > 0 ? "还剩余" + left + "元奖金没有发放，确定要退款吗？退款后问题将停止。" : "没有可退的奖金").toString();
			case "refund":
				if (left <= 0) return Server.json("code", "fail", "msg", "没有可退的奖金").toString();
				u.balance += left;
				t.put("price", (int) t.getDouble("paid"));
				t.put("state", "stop");
				return Server.json("code", "ok", "msg", "已退款" + left + "元到余额").toString();
			default:
				return Server.json("code", "fail", "msg", "未知操作").toString();
			}
		}
	}

	/** Plain ok: a viewer opened the talk (state=view), counted once per user. */
	static String notifyUpdate(Req q) throws Exception {
		Store s = Server.store();
		JSONObject t = talk(q.get("talk_id"));
		String uid = q.get("uid");
		if (t != null && q.get("state").equals("view") && s.user(uid) != null) {
			synchronized (s) {
				JSONArray v = t.getJSONArray("views");
				for (int i = v.length() - 1; i >= 0; i--) if (v.getJSONObject(i).optString("uid").equals(uid)) v.remove(i);
				v.put(Server.json("uid", uid, "time", System.currentTimeMillis()));
			}
		}
		return "ok";
	}

	/** Who viewed a talk, latest first: [{uid, head, nick, time, state, state_style}]. */
	static String viewers(Req q) throws Exception {
		Store s = Server.store();
		JSONObject t = talk(q.get("talk_id"));
		List<JSONObject> rows = new ArrayList<>();
		if (t != null) {
			JSONArray v = t.getJSONArray("views");
			for (int i = v.length() - 1; i >= 0; i--) {
				Store.User u = s.user(v.getJSONObject(i).getString("uid"));
				if (u == null) continue;
				boolean answered = !s.rows(s.answers, a -> a.optString("talk_id").equals(t.optString("id")) && a.optString("uid").equals(u.uid)).isEmpty();
				rows.add(Server.json("uid", u.uid, "head", Home.head(u), "nick", u.nick, "time", Server.time(v.getJSONObject(i).getLong("time")),
						"state", answered ? "已回答" : "看过", "state_style", answered ? "green" : "grey"));
			}
		}
		return Server.page(rows, q, 20);
	}

	// ---- answers ----

	/** An answer as TalkAdapter reads it (the answers of one talk). */
	static JSONObject answerRow(JSONObject a, JSONObject t, String viewer, boolean detail) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(a.getString("uid"));
		boolean mine = viewer.equals(a.getString("uid"));
		boolean owner = t != null && viewer.equals(t.getString("uid"));
		String score = a.optString("score");
		int reward = (int) a.optDouble("reward", 0);
		return Server.json("id", a.getString("id"), "answer_id", a.getString("id"), "talk_id", a.getString("talk_id"),
				"uid", a.getString("uid"), "mode", a.getString("mode"), "content_private", "私密回答，仅提问者可以收听",
				"nick", u == null ? "" : u.nick, "gender", u == null ? "" : u.gender, "head", Home.head(u),
				"address", u == null ? "" : u.address, "age", "" + (u == null ? 0 : u.age), "time", Server.time(a.getLong("time")),
				"content", Server.enc(a.optString("content") + (a.optString("pic").equals("") ? "" : "[img:" + a.optString("pic") + "]")),
				"role", u == null ? "user" : u.role,
				"level_img", s.conf.optString("level_img") + (u == null ? "0" : u.level) + ".png",
				"play_rate", a.optInt("plays"), "play_rate_text", a.optInt("plays") == 0 ? "" : a.optInt("plays") + "次收听",
				"play_rate_style", a.optInt("plays") == 0 ? "init" : "finish",
				"remark", a.optString("remark"), "score", score,
				"comment_btn", owner && !mine && score.equals("") ? "评分" : "", "anon", "no",
				"praise_num", a.getJSONArray("praise").length(), "reply_num", 0, "reward", Home.money(a.optDouble("reward", 0)),
				"voice", a.optString("voice"), "voice_db", a.optString("voice_db"), "second", a.optInt("second"),
				"detail", Server.enc(detail && reward > 0 ? "分得奖金" + reward + "元" : ""));
	}

	/** The answers of a talk, oldest first; private ones are locked for all but the asker and the answerer. */
	static String answers(Req q) throws Exception {
		Store s = Server.store();
		String viewer = q.get("myuid");
		JSONObject t = talk(q.get("talk_id"));
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject a : answersOf(q.get("talk_id"))) {
			JSONObject r = answerRow(a, t, viewer, q.get("show_detail").equals("1"));
			boolean open = t != null && (viewer.equals(t.getString("uid")) || viewer.equals(a.getString("uid")));
			if (!open && a.getString("mode").equals("private")) r.put("content", "").put("voice", "");
			else r.put("mode", "public");
			rows.add(r);
		}
		String first = q.get("answer_id");
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getString("answer_id").equals(first)) rows.add(0, rows.remove(i));
		}
		return Server.page(rows, q, 20);
	}

	/**
	 * Answers with their question, newest first: of one user (uid is an account; item like = the
	 * ones that user praised), or of a category (uid "0" = all, else a type).
	 */
	static String joined(Req q) throws Exception {
		Store s = Server.store();
		String key = q.get("uid");
		String viewer = q.get("myuid");
		boolean user = s.user(key) != null;
		boolean liked = q.get("item").equals("like");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject a : s.rows(s.answers, a -> true)) {
			JSONObject t = talk(a.getString("talk_id"));
			if (t == null) continue;
			if (user ? !(liked ? has(a.getJSONArray("praise"), key) : key.equals(a.getString("uid")))
					: !(key.equals("") || key.equals("0") || key.equals(t.optString("type")))) continue;
			Store.User asker = s.user(t.getString("uid"));
			Store.User answerer = s.user(a.getString("uid"));
			boolean anon = t.optString("anon").equals("yes");
			boolean open = viewer.equals(t.getString("uid")) || viewer.equals(a.getString("uid"));
			boolean locked = a.getString("mode").equals("private") && !open;
			String text = a.optString("content") + (a.optString("voice").equals("") ? "" : "[voice:" + a.getString("voice") + "]");
			rows.add(Server.json("talk_id", t.getString("id"), "answer_id", a.getString("id"), "id", a.getString("id"),
					"uid", t.getString("uid"), "uid2", a.getString("uid"),
					"nick", anon ? "匿名用户" : asker == null ? "" : asker.nick, "head", anon ? s.conf.optString("default_head") : Home.head(asker),
					"title", t.optString("title"), "content", Server.enc(t.optString("content")),
					"time", Server.time(a.getLong("time")), "play_rate", a.optInt("plays"),
					"mode", locked ? "private" : "public", "content_private", "私密回答，仅提问者可以收听",
					"nick2", answerer == null ? "" : answerer.nick, "head2", Home.head(answerer),
					"content2", Server.enc(locked ? "" : text), "voice", locked ? "" : a.optString("voice"),
					"voice_db", a.optString("voice_db"), "second", a.optInt("second"),
					"play_rate_text", a.optInt("plays") == 0 ? "" : a.optInt("plays") + "次收听",
					"play_rate_style", a.optInt("plays") == 0 ? "init" : "finish", "score", a.optString("score"),
					"item", "answer", "remark", ""));
		}
		Collections.reverse(rows);
		return Server.page(rows, q, q.num("page_size", 20));
	}

	/** {mode_word_num, nick, head, edit}: how the answer screen treats the transcript. */
	static String answerConf(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		return Server.json("mode_word_num", 20, "nick", u == null ? "" : u.nick, "head", Home.head(u), "edit", "yes").toString();
	}

	/**
	 * Keeps an answer; the voice is the object the client put into OSS, served from the voice host.
	 * Success is a body with time in it: {talk_id, answer_id, uid2, time}; a refusal is plain text.
	 */
	static String answerAdd(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		if (u == null) return "请先登录";
		JSONObject t = talk(q.get("talk_id"));
		if (t == null) return "问题已经删除";
		String voice = q.get("voice");
		String url = "";
		if (!voice.equals("")) {
			byte[] data = s.file("oss/answer/" + voice);
			if (data == null) return "语音没有上传成功，请重新录制";
			url = s.putFile("voice/answer/" + voice, data, "audio/wav");
		}
		String content = q.get("content");
		String pic = "";
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[img:([^\\[\\]]+)\\]").matcher(content);
		if (m.find()) {
			pic = m.group(1);
			content = content.replace(m.group(), "");
		}
		if (content.trim().equals("") && url.equals("")) return "回答内容不能空";
		JSONObject a;
		synchronized (s) {
			expire(t);
			if (blocked(t.getString("uid"), u.uid)) return "你已被提问者屏蔽，不能回答";
			if (!t.getString("state").equals("start")) return "问题" + stateText(t.getString("state")) + "，不能回答";
			if (u.uid.equals(t.getString("uid"))) return "不能回答自己的问题";
			for (JSONObject o : answersOf(t.getString("id"))) {
				if (o.getString("uid").equals(u.uid)) return "你已经回答过这个问题";
			}
			double reward = 0;
			int given = answersOf(t.getString("id")).size();
			if (t.getInt("price") > 0 && given < t.getInt("num")) {
				reward = Math.floor(t.getInt("price") * 100.0 / t.getInt("num")) / 100;
				u.income += reward;
				t.put("paid", t.getDouble("paid") + reward);
			}
			a = Server.json("id", "" + s.nextId(), "talk_id", t.getString("id"), "uid", u.uid, "voice", url,
					"second", q.num("second", 0), "voice_db", q.get("voice_db"), "content", content,
					"mode", q.get("mode").equals("private") ? "private" : "public", "time", System.currentTimeMillis(),
					"praise", new JSONArray(), "reward", reward, "plays", 0, "score", "", "remark", "", "pic", pic);
			s.answers.add(a);
		}
		addNews(t.getString("uid"), u.uid, t.getString("id"), a.getString("id"), u.nick + " 回答了你的问题：" + t.optString("title"), "answer");
		return Server.json("talk_id", t.getString("id"), "answer_id", a.getString("id"), "uid2", t.getString("uid"),
				"time", Server.time(a.getLong("time"))).toString();
	}

	/** {result, tips}: what the answer earned. */
	static String reward(Req q) throws Exception {
		JSONObject a = answer(q.get("answer_id"));
		if (a == null) return Server.json("result", Server.enc("<p>回答不存在</p>"), "tips", "").toString();
		int reward = (int) a.optDouble("reward", 0);
		return Server.json("result", Server.enc(reward > 0 ? "<p>回答成功，获得奖金<b>" + Home.money(a.optDouble("reward")) + "元</b></p>" : "<p>回答成功</p>"),
				"tips", Server.enc("<p>提问者收听并评分后，你的回答会出现在围观列表里。</p>")).toString();
	}

	/** {code, msg}: the answerer deletes an answer; editors may clear it (and its file). */
	static String answerDel(Req q) throws Exception {
		Store s = Server.store();
		JSONObject a = answer(q.get("answer_id"));
		if (a == null) return Server.json("code", "fail", "msg", "回答不存在").toString();
		synchronized (s) {
			s.answers.remove(a);
			s.news.removeIf(n -> n.optString("answer_id").equals(a.optString("id")));
		}
		return Server.json("code", "ok", "msg", "已删除").toString();
	}

	/** {position, content}: the full text of an answer, for the row at position. */
	static String answerText(Req q) throws Exception {
		JSONObject a = answer(q.get("id"));
		String text = a == null ? "" : a.optString("content");
		if (a != null && text.trim().equals("")) text = a.optString("voice").equals("") ? "" : "（语音回答，没有文字）";
		return Server.json("position", q.get("position"), "content", Server.enc(text)).toString();
	}

	/** An editor's picture for a talk or an answer: the path in [img:path?text]. */
	static String picAdd(Req q) throws Exception {
		Store s = Server.store();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[img:([^?\\]]+)").matcher(q.get("content"));
		if (!m.find()) return "error:no picture";
		JSONObject row = q.get("type").equals("answer") ? answer(q.get("id")) : talk(q.get("id"));
		if (row == null) return "error:no such " + q.get("type");
		synchronized (s) {
			row.put("pic", m.group(1));
		}
		return "ok";
	}

	/** Praises an answer (act add) or takes it back (del). */
	static String praise(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		JSONObject a = answer(q.get("answer_id"));
		if (u == null || a == null) return "error";
		synchronized (s) {
			toggle(a, "praise", u.uid, q.get("act").equals("add"));
		}
		return "ok";
	}

	/** Who praised an answer: [{uid, anon, head, nick, time}]. */
	static String praiseList(Req q) throws Exception {
		Store s = Server.store();
		JSONObject a = answer(q.get("answer_id"));
		List<JSONObject> rows = new ArrayList<>();
		if (a != null) {
			JSONArray p = a.getJSONArray("praise");
			for (int i = p.length() - 1; i >= 0; i--) {
				Store.User u = s.user(p.getString(i));
				if (u != null) rows.add(Server.json("uid", u.uid, "anon", "no", "head", Home.head(u), "nick", u.nick, "time", ""));
			}
		}
		return Server.page(rows, q, 20);
	}

	/** Plain ok: one more listen of an answer. */
	static String playRate(Req q) throws Exception {
		Store s = Server.store();
		JSONObject a = answer(q.get("answer_id"));
		if (a == null) return "ok";
		synchronized (s) {
			a.put("plays", a.optInt("plays") + 1);
		}
		return "ok";
	}

	// ---- notices ----

	/** {title, content, notice_data (class?key=value, as NoticeActivity opens it), head}: the oldest notice not yet shown to this user, or an empty title. */
	static String notice(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		JSONObject n = null;
		synchronized (s) {
			for (JSONObject o : s.news) {
				if (o.optString("to").equals(uid) && !o.optBoolean("notified") && o.optString("state").equals("new")) {
					o.put("notified", true);
					n = o;
					break;
				}
			}
		}
		if (n == null) return Server.json("title", "", "content", "", "notice_data", "", "head", "").toString();
		Store.User from = s.user(n.optString("uid"));
		return Server.json("title", from == null ? "问答" : from.nick, "content", n.optString("content"),
				"notice_data", target(n.optString("talk_id")), "head", Home.head(from)).toString();
	}

	/** My notices, newest first, as TalkNewsAdapter reads them. */
	static String news(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject n : s.rows(s.news, n -> n.optString("to").equals(uid))) {
			Store.User from = s.user(n.optString("uid"));
			boolean read = n.optString("state").equals("read");
			String item = n.optString("item");
			rows.add(Server.json("uid", from == null ? "0" : from.uid, "nick", from == null ? "" : from.nick, "head", Home.head(from),
					"time", Server.time(n.getLong("time")), "content", Server.enc(n.optString("content")), "id", n.getString("id"),
					"state", n.optString("state"),
					"item_text", read ? "已读" : item.equals("invite") ? "邀请" : item.equals("comment") ? "评分" : "新回答",
					"item_style", read ? "grey" : item.equals("invite") ? "green" : "red",
					"remark", "talk," + n.optString("talk_id") + "," + n.optString("answer_id")));
		}
		Collections.reverse(rows);
		return Server.page(rows, q, 20);
	}

	/** The conversation row LettersAdapter shows for my Q&A notices (uid 1 opens TalkNewsActivity), or null when I have none. */
	static JSONObject letter(String uid) throws Exception {
		Store s = Server.store();
		List<JSONObject> mine = s.rows(s.news, n -> n.optString("to").equals(uid));
		if (mine.isEmpty()) return null;
		JSONObject last = mine.get(mine.size() - 1);
		int unread = (int) mine.stream().filter(n -> !n.optString("state").equals("read")).count();
		return Server.json("id", last.getString("id"), "uid", "1", "uid2", uid, "nick", "问答互动", "head", "",
				"content", Server.enc(last.optString("content")), "time", Server.time(last.getLong("time")),
				"num", "" + unread, "talk", last.optString("talk_id"), "item", "talk", "remark", "");
	}

	/** Marks one notice read or deletes it. */
	static String newsAct(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		if (u == null) return "error";
		synchronized (s) {
			if (q.get("act").equals("del")) s.news.removeIf(n -> n.optString("id").equals(q.get("id")) && n.optString("to").equals(u.uid));
			for (JSONObject n : s.news) {
				if (n.optString("id").equals(q.get("id")) && n.optString("to").equals(u.uid)) n.put("state", "read");
			}
		}
		return "ok";
	}

	/** Marks all my notices read. */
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

	// ---- the blocklist: the users a talk's owner has put on the blacklist ----

	static boolean blocked(String owner, String uid) {
		synchronized (Server.store()) {
			return Server.store().blacks.contains(owner + ">" + uid);
		}
	}

	// ---- editors' tools ----

	/** An editor sets one column of a talk: sid -1 hides it from the lists, sid 1 shows it again; web marks it for the web. */
	static String set(Req q) throws Exception {
		Store s = Server.store();
		JSONObject t = null;
		for (JSONObject o : s.rows(s.talks, o -> o.optString("id").equals(q.get("id")))) t = o;
		if (t == null) return "error:no such talk";
		synchronized (s) {
			String col = q.get("colum");
			if (col.equals("sid")) t.put("hidden", q.get("content").equals("-1"));
			else t.put(col, q.get("content"));
		}
		return "ok";
	}

	/** {title, title2, content, content2, answer_num, url}: a talk and its web text. */
	static String webInfo(Req q) throws Exception {
		JSONObject t = talk(q.get("id"));
		if (t == null) return Server.json("title", "", "title2", "", "content", "", "content2", "", "answer_num", 0, "url", "").toString();
		return Server.json("title", Server.enc(t.optString("title")), "title2", Server.enc(t.optString("web_title", t.optString("title"))),
				"content", Server.enc(t.optString("content")), "content2", Server.enc(t.optString("web_content", t.optString("content"))),
				"answer_num", answersOf(t.getString("id")).size(), "url", t.optString("url")).toString();
	}

	static String webUpdate(Req q) throws Exception {
		JSONObject t = talk(q.get("id"));
		if (t == null) return "error:no such talk";
		synchronized (Server.store()) {
			t.put("web_title", q.get("title"));
			t.put("web_content", q.get("content"));
		}
		return "ok";
	}

	/** {title, content}: the article a talk was turned into, else the talk itself. */
	static String textGet(Req q) throws Exception {
		JSONObject t = talk(q.get("id"));
		String title = t == null ? "" : t.optString("title");
		StringBuilder content = new StringBuilder(t == null ? "" : t.optString("content"));
		if (t != null) {
			for (JSONObject a : answersOf(t.getString("id"))) {
				if (!a.optString("content").trim().equals("")) content.append("\n\n").append(a.optString("content"));
			}
		}
		return Server.json("title", title, "content", Server.enc(content.toString())).toString();
	}

	static String textSet(Req q) throws Exception {
		synchronized (Server.store()) {
			Server.store().articles.add(Server.json("id", "" + Server.store().nextId(), "title", q.get("title"), "content", q.get("content"),
					"date", q.get("date"), "md5", q.get("md5")));
		}
		return "ok";
	}

	/** The picture search page: the pictures kept so far whose text has the word; a tap on one picks it. */
	static String picList(Req q) throws Exception {
		Store s = Server.store();
		String word = Server.decode(q.get("word"));
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>配图</title></head><body>");
		b.append("<p>配图：").append(Hall.xml(word)).append("</p>");
		int n = 0;
		synchronized (s) {
			for (JSONObject p : s.pics) {
				if (word.equals("") || p.optString("word").contains(word) || p.optString("text").contains(word)) {
					String pick = "HTML.show(" + JSONObject.quote(p.optString("id")) + "," + JSONObject.quote(p.optString("url")) + ","
							+ JSONObject.quote(p.optString("text")) + ")"; // a tap hands the picture to the app's crop screen
					b.append("<p><img src=\"").append(Hall.xml(p.optString("url"))).append("\" onclick=\"").append(Hall.xml(pick).replace("\"", "&quot;")).append("\"> ")
							.append(Hall.xml(p.optString("text"))).append("</p>");
					n++;
				}
			}
		}
		if (n == 0) b.append("<p>没有找到图片，可以从相册选一张。</p>");
		return b.append("</body></html>").toString();
	}

	static String picPick(Req q) throws Exception {
		synchronized (Server.store()) {
			Server.store().pics.add(Server.json("id", "" + Server.store().nextId(), "text", q.get("text"), "url", q.get("url"), "url2", q.get("url2"), "word", q.get("word"), "page2", q.get("page2")));
		}
		return "ok";
	}
}
