package server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * user/*: a user's public profile, follows, the blacklist, reports and private notes. Identity
 * is the plain uid the client sends, as the app does everywhere.
 */
class Users {
	static void register() {
		Server.route("user/info.jsp", Users::info);
		Server.route("user/follow.check.jsp", Users::followCheck);
		Server.route("user/follow.jsp", Users::follow);
		Server.route("user/black.check.jsp", Users::blackCheck);
		Server.route("user/black.jsp", Users::black);
		Server.route("user/report.jsp", Users::report);
		Server.route("user/note.info.jsp", Users::notes);
		Server.route("user/note.add.jsp", Users::noteAdd);
		Server.route("user/note.del.jsp", Users::noteDel);
		voices();
	}

	/** The seed's voice intros (voice/seed/<uid>.wav?<seconds>) are plain tones the server makes, as long as they say. */
	static void voices() {
		Store s = Server.store();
		for (Store.User u : s.users(u -> u.voice.startsWith(Server.VOICE + "seed/"))) {
			String[] v = u.voice.split("\\?");
			s.putFile(v[0].substring(Server.HOST.length()), tone(v.length > 1 ? Integer.parseInt(v[1]) : 5), "audio/wav");
		}
	}

	/** A WAV of a soft 440 Hz tone: 8 kHz, 16-bit mono. */
	static byte[] tone(int seconds) {
		int rate = 8000, n = rate * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes());
		le(out, 36 + n * 2, 4);
		out.writeBytes("WAVEfmt ".getBytes());
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, rate, 4);
		le(out, rate * 2, 4);
		le(out, 2, 2);
		le(out, 16, 2);
		out.writeBytes("data".getBytes());
		le(out, n * 2, 4);
		for (int i = 0; i < n; i++) le(out, (int) (6000 * Math.sin(2 * Math.PI * 440 * i / rate)), 2);
		return out.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
	}

	/**
	 * A profile with every key UserActivity reads (and NoteActivity's nick, head). A signed-in
	 * viewer (myuid) other than the user leaves a visit, the last one of each viewer kept, unless
	 * the viewer hides footprints; an invisible user's page shows only its header, hidden gifts
	 * show as secret. An unknown uid gets a plain text.
	 */
	static String info(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) return "no such user";
		Store.User me = s.user(q.get("myuid"));
		boolean other = me == null || me != u;
		if (me != null && other && !me.hideFoot.equals("yes")) {
			JSONObject visit = Server.json("uid", me.uid, "uid2", u.uid, "time", System.currentTimeMillis());
			synchronized (s) {
				s.visits.removeIf(v -> v.optString("uid").equals(me.uid) && v.optString("uid2").equals(u.uid));
				s.visits.add(visit);
			}
		}
		boolean angel = u.role.equals("angel");
		int fans, feeds, asks, plays = 0;
		List<JSONObject> answers = s.rows(s.answers, a -> a.optString("uid2").equals(u.uid));
		for (JSONObject a : answers) plays += a.optInt("play_rate");
		synchronized (s) {
			fans = (int) s.follows.stream().filter(f -> f.endsWith(">" + u.uid)).count();
		}
		feeds = s.rows(s.feeds, f -> f.optString("uid").equals(u.uid)).size();
		asks = s.rows(s.talks, t -> t.optString("uid").equals(u.uid)).size();
		String busy = angel && u.work ? "free" : "silent";
		int gifts = s.rows(s.feeds, f -> f.optString("uid").equals(u.uid) && f.optString("item").equals("gift")).size();
		return Server.json("hide", other && u.hide.equals("yes") ? "yes" : "no", "nick", u.nick, "head", Home.head(u), "role", u.role,
				"level_img", s.conf.optString("level_img") + u.level + ".png", "cover", Server.abs(u.cover),
				"score", Comment.score(u, "chat"), "score_num", "" + Comment.count(u.uid, "chat"),
				"talk_score", Comment.score(u, "talk"), "voice", u.voice,
				"gift_num", other && u.hideRich.equals("yes") ? "保密" : "" + gifts, "feed_num", "" + feeds, "ask_num", "" + asks, "answer_num", answers.size(),
				"fans_num", "" + fans, "cert", u.cert, "topic", u.topic,
				"day_minutes", angel ? "0" : "", "rank", angel ? "" + Hall.rank(u, "sum_all") : "",
				"cust_num", angel ? "" + Hall.served(u, "sum_all") : "", "avg", angel ? "0" : "", "total", angel ? "0" : "",
				"rebuy_rate", "", "buy_rate", "", "response_rate", "",
				"play_rate_text", plays == 0 ? "" : plays + "次",
				"state_text", angel ? (u.work ? "空闲中" : "休息中") : "", "state_style", angel ? busy : "",
				"address", u.address, "file", (u.gender.equals("boy") ? "男" : u.gender.equals("girl") ? "女" : "")
						+ (u.age > 0 ? " " + u.age + "岁" : ""),
				"chat_time", "", "last", Hall.present(u) ? "在线" : "", "school", u.school,
				"introduce", Server.enc(u.introduce), "say", Server.enc(u.say),
				"gender", u.gender, "online", Hall.present(u) ? "yes" : "no",
				"price", angel && !u.price.equals("") ? u.price + "元/分钟" : "").toString();
	}

	/** Two accounts, neither of them "0", and not the same one. */
	static boolean pair(Store s, String uid, String uid2) {
		return s.user(uid) != null && s.user(uid2) != null && !uid.equals(uid2);
	}

	/** Text yes when uid follows uid2. */
	static String followCheck(Req q) {
		Store s = Server.store();
		synchronized (s) {
			return s.follows.contains(q.get("uid") + ">" + q.get("uid2")) ? "yes" : "no";
		}
	}

	/** act=add / del: uid follows uid2, or stops. Plain text for the toast. */
	static String follow(Req q) {
		Store s = Server.store();
		String key = q.get("uid") + ">" + q.get("uid2");
		if (s.user(q.get("uid")) == null || s.user(q.get("uid2")) == null) return "用户不存在";
		if (q.get("uid").equals(q.get("uid2"))) return "不能关注自己";
		synchronized (s) {
			if (q.get("act").equals("del")) {
				s.follows.remove(key);
				s.followed.remove(key);
				return "已取消关注";
			}
			if (s.follows.add(key)) s.followed.put(key, System.currentTimeMillis());
		}
		return "关注成功";
	}

	/** Text yes when uid has put uid2 on the blacklist. */
	static String blackCheck(Req q) {
		return blocks(q.get("uid"), q.get("uid2")) ? "yes" : "no";
	}

	/** Whether uid has put uid2 on the blacklist: uid2's messages, calls and answers to uid are refused. */
	static boolean blocks(String uid, String uid2) {
		Store s = Server.store();
		synchronized (s) {
			return s.blacks.contains(uid + ">" + uid2);
		}
	}

	/** POST uid (who blocks), uid2 (blocked). */
	static String black(Req q) {
		Store s = Server.store();
		if (!pair(s, q.get("uid"), q.get("uid2"))) return "no";
		synchronized (s) {
			s.blacks.add(q.get("uid") + ">" + q.get("uid2"));
		}
		return "ok";
	}

	/** POST uid (reported), uid2 (me), reason, remark. A report needs a reason. */
	static String report(Req q) throws Exception {
		Store s = Server.store();
		if (s.user(q.get("uid")) == null || s.user(q.get("uid2")) == null) return "no such user";
		if (q.get("reason").equals("")) return "请选择举报理由";
		s.add(s.reports, Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "reason", q.get("reason"),
				"remark", q.get("remark"), "msg", "", "time", System.currentTimeMillis()));
		return "ok";
	}

	/** uid's notes about uid2, newest first. */
	static String notes(Req q) throws Exception {
		Store s = Server.store();
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject n : s.rows(s.notes, n -> n.optString("uid").equals(q.get("uid")) && n.optString("uid2").equals(q.get("uid2")))) {
			rows.add(Server.json("uid", n.get("uid2"), "t", n.get("t"), "time", Server.time(n.getLong("time")),
					"content", n.get("content")));
		}
		Collections.reverse(rows);
		return Server.page(rows, q, 20);
	}

	/** POST uid, uid2, content. */
	static String noteAdd(Req q) throws Exception {
		Store s = Server.store();
		if (s.user(q.get("uid")) == null || s.user(q.get("uid2")) == null) return "no such user";
		if (q.get("content").trim().equals("")) return "内容不能为空";
		s.add(s.notes, Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "t", "" + s.nextId(),
				"time", System.currentTimeMillis(), "content", q.get("content")));
		return "ok";
	}

	/** uid, uid2, time (the row's t). */
	static String noteDel(Req q) {
		Store s = Server.store();
		synchronized (s) {
			s.notes.removeIf(n -> n.optString("uid").equals(q.get("uid")) && n.optString("uid2").equals(q.get("uid2"))
					&& n.optString("t").equals(q.get("time")));
		}
		return "ok";
	}
}
