package server;

import org.json.JSONObject;

/** report/*: the tags and the report (or praise) a user files about the other side after a call. */
class Report {
	static void register() {
		Server.route("report/tags.jsp", Report::tags);
		Server.route("report/chat.add.jsp", Report::add);
	}

	/** {good, bad}: the seed's comma-separated tags, the same for either role. */
	static String tags(Req q) throws Exception {
		JSONObject t = Server.store().seed.getJSONObject("report_tags");
		return Server.json("good", t.optString("good"), "bad", t.optString("bad")).toString();
	}

	/**
	 * uid is the one reported, uid2 the one reporting; a report needs a reason. A counsellor's
	 * score goes up for praise (type good) and down for a complaint.
	 */
	static String add(Req q) throws Exception {
		Store s = Server.store();
		if (s.user(q.get("uid")) == null || s.user(q.get("uid2")) == null || q.get("reason").equals("")) return "fail";
		boolean good = q.get("type").equals("good");
		synchronized (s) {
			s.reports.add(Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "type", q.get("type"),
					"reason", q.get("reason"), "remark", q.get("remark"), "black", q.get("black"), "time", System.currentTimeMillis()));
			Score.move(s.user(q.get("uid")), good ? 0.1 : -0.1, (good ? "用户表扬：" : "被投诉：") + q.get("reason").replaceAll(",$", ""));
		}
		return "ok";
	}
}
