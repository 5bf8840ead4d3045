package server;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * home/score.*, home/cvalue.jsp, home/calls.*: a counsellor's scores and statistics, from the
 * rows kept: score changes, charm changes and calls.
 */
class Score {
	static void register() {
		Server.route("home/score.conf.jsp", Score::conf);
		Server.route("home/score.angel.jsp", Score::scores);
		Server.route("home/cvalue.jsp", Score::cvalues);
		Server.route("home/calls.conf.jsp", Score::callsConf);
		Server.route("home/calls.jsp", Score::calls);
	}

	static String conf(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) return Server.json("content", "").toString();
		int n = s.rows(s.scores, r -> u.uid.equals(r.optString("uid"))).size();
		return Server.json("content", Server.enc("当前礼仪评分 " + u.score + " 分，共 " + n + " 次变动。"
				+ "通话中礼貌耐心会加分，被投诉会扣分。")).toString();
	}

	/** Newest first: {score, num, remark, time}. */
	static String scores(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		List<JSONObject> rows = s.rows(s.scores, r -> u != null && u.uid.equals(r.optString("uid")));
		Collections.reverse(rows);
		for (int i = 0; i < rows.size(); i++) {
			JSONObject r = rows.get(i);
			rows.set(i, Server.json("score", r.get("score"), "num", r.get("num"), "remark", r.get("remark"),
					"time", Server.time(r.getLong("time"))));
		}
		return Server.page(rows, q, 20);
	}

	/** Newest first: {name, num, remark, sum, time}. */
	static String cvalues(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		List<JSONObject> rows = s.rows(s.cvalues, r -> u != null && u.uid.equals(r.optString("uid")));
		Collections.reverse(rows);
		for (int i = 0; i < rows.size(); i++) {
			JSONObject r = rows.get(i);
			rows.set(i, Server.json("name", r.get("name"), "num", r.get("num"), "remark", r.get("remark"),
					"sum", r.get("sum"), "time", Server.time(r.getLong("time"))));
		}
		return Server.page(rows, q, 20);
	}

	static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	/** Calls of this user today ("day") or this month ("month"); any other type: all. */
	static Predicate<JSONObject> of(String uid, String type) {
		String today = day(System.currentTimeMillis());
		return c -> (uid.equals(c.optString("uid")) || uid.equals(c.optString("uid2")))
				&& (type.equals("day") ? day(c.optLong("time")).equals(today)
						: !type.equals("month") || day(c.optLong("time")).startsWith(today.substring(0, 7)));
	}

	/** Whole minutes talked, a started minute counting whole. */
	static int minutes(List<JSONObject> calls) {
		int m = 0;
		for (JSONObject c : calls) m += (c.optInt("seconds") + 59) / 60;
		return m;
	}

	static String callsConf(Req q) throws Exception {
		Store s = Server.store();
		String type = q.get("type");
		List<JSONObject> calls = s.rows(s.calls, of(q.get("uid"), type));
		String title = type.equals("day") ? "今日通话" : type.equals("month") ? "本月通话" : "通话记录";
		return Server.json("title", title, "content", Server.enc("共 " + calls.size() + " 次通话，" + minutes(calls) + " 分钟"),
				"now", day(System.currentTimeMillis())).toString();
	}

	/** Newest first, by type (day, month) or by the days date1..date2 (yyyy-MM-dd, either may be ""). */
	static String calls(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		if (me == null) return "[]";
		String d1 = q.get("date1"), d2 = q.get("date2");
		List<JSONObject> rows = s.rows(s.calls, of(me.uid, q.get("type")).and(c -> (d1.equals("") || day(c.optLong("time")).compareTo(d1) >= 0)
				&& (d2.equals("") || day(c.optLong("time")).compareTo(d2) <= 0)));
		Collections.reverse(rows);
		for (int i = 0; i < rows.size(); i++) {
			JSONObject c = rows.get(i);
			boolean caller = me.uid.equals(c.optString("uid"));
			Store.User p = s.user(caller ? c.optString("uid2") : c.optString("uid"));
			if (p == null) p = new Store.User();
			int sec = c.optInt("seconds");
			rows.set(i, Server.json("uid", p.uid == null ? "" : p.uid, "gender", p.gender, "age", "" + p.age, "nick", p.nick,
					"head", Home.head(p), "time", Server.time(c.getLong("time")), "address", p.address,
					"chat_res", sec > 0 ? "通话" + (sec / 60) + "分" + (sec % 60) + "秒" : caller ? "未接通" : "未接听",
					"style", (caller ? "caller" : "called") + (sec > 0 ? "1" : "0"),
					"total_num", "", "total_text", "", "t", "" + c.getLong("time")));
		}
		return Server.page(rows, q, 20);
	}
}
