package server;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * home/score.*, home/cvalue.jsp: a counsellor's scores and statistics, from the rows kept:
 * score changes (a rating or a report of a call moves the score) and charm changes (gifts received).
 */
class Score {
	static void register() {
		Server.route("home/score.conf.jsp", Score::conf);
		Server.route("home/score.angel.jsp", Score::scores);
		Server.route("home/cvalue.jsp", Score::cvalues);
	}

	/** Moves a counsellor's etiquette score by num, kept within 0 to 5, and records the change. */
	static void move(Store.User u, double num, String remark) throws Exception {
		double before = Double.parseDouble(u.score), after = Math.max(0, Math.min(5, Math.round((before + num) * 10) / 10.0));
		if (!u.role.equals("angel") || after == before) return;
		u.score = String.format("%.1f", after);
		Server.store().scores.add(Server.json("uid", u.uid, "score", u.score, "num", String.format("%+.1f", after - before),
				"remark", remark, "time", System.currentTimeMillis()));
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
}
