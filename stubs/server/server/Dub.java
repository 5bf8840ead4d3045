package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * dub/*: the dubbing contest. The pieces to dub come from the seed; a user's dub of one is the
 * voice they put into OSS bucket dub, served from the voice host, waiting for review until it
 * is deleted.
 */
class Dub {
	/** {id, dub_id, uid, voice (file URL), second, voice_db, time}, newest last. */
	static final List<JSONObject> replies = new ArrayList<>();

	static void register() {
		Server.route("dub/list.jsp", Dub::list);
		Server.route("dub/reply.jsp", Dub::reply);
		Server.route("dub/reply.del.jsp", Dub::del);
	}

	static JSONObject replyOf(String dubId, String uid) {
		synchronized (Server.store()) {
			for (JSONObject r : replies) {
				if (r.optString("dub_id").equals(dubId) && r.optString("uid").equals(uid)) return r;
			}
		}
		return null;
	}

	/** The pieces (or the one of ?id=), newest first, each with this user's dub of it if any. */
	static String list(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		JSONArray dubs = s.seed.getJSONArray("dubs");
		String one = q.get("id").equals("null") ? "" : q.get("id"); // the hall's entry sends no id: "null"
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < dubs.length(); i++) {
			JSONObject d = dubs.getJSONObject(i);
			if (!one.equals("") && !one.equals(d.getString("id"))) continue;
			JSONObject r = u == null ? null : replyOf(d.getString("id"), u.uid);
			boolean open = d.optString("state").equals("start");
			rows.add(Server.json("id", d.getString("id"), "title", Server.enc(d.getString("title")), "content", Server.enc(d.getString("content")),
					"remark", Server.enc(d.optString("remark")), "time", d.optString("time"),
					"btn", r == null && open ? "去录制" : "", "reply", r == null ? "false" : "true",
					"state_dub", r != null ? "reply" : d.optString("state"), "state_text", r != null ? "已参加" : open ? "进行中" : "已结束",
					"state_reply", r == null ? "" : "wait", "state_text2", r == null ? "" : "审核中",
					"price_text", d.optString("price_text"), "nick", u == null ? "" : u.nick, "head", Home.head(u),
					"time2", r == null ? "" : Server.time(r.getLong("time")), "voice", r == null ? "" : r.getString("voice"),
					"voice_db", r == null ? "" : r.optString("voice_db"), "second", r == null ? 0 : r.optInt("second"),
					"reply_id", r == null ? "" : r.getString("id"), "mode", "public", "content_private", ""));
		}
		Collections.reverse(rows);
		return Server.page(rows, q, 10);
	}

	/** {code, msg}: keeps a user's dub of a piece (one each), from the voice put into OSS. */
	static String reply(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) return Server.json("code", "fail", "msg", "请先登录").toString();
		if (replyOf(q.get("dub_id"), u.uid) != null) return Server.json("code", "fail", "msg", "你已经参加过这个配音").toString();
		byte[] data = s.file("oss/dub/" + q.get("voice"));
		if (data == null || q.get("voice").equals("")) return Server.json("code", "fail", "msg", "语音没有上传成功，请重新录制").toString();
		String url = s.putFile("voice/dub/" + q.get("voice"), data, "audio/wav");
		synchronized (s) {
			replies.add(Server.json("id", "" + s.nextId(), "dub_id", q.get("dub_id"), "uid", u.uid, "voice", url,
					"second", q.num("second", 0), "voice_db", q.get("voice_db"), "time", System.currentTimeMillis()));
		}
		return Server.json("code", "ok", "msg", "提交成功，等待审核").toString();
	}

	static String del(Req q) {
		synchronized (Server.store()) {
			replies.removeIf(r -> r.optString("id").equals(q.get("id")));
		}
		return "ok";
	}
}
