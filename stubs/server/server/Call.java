package server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Voice calls: call/ready.jsp (the call dialog), call/check.jsp (creates the call), the call's
 * heartbeat call_voice/reply.jsp (rings the callee, bills by the minute, answers "hangup" when the
 * call is over), the bill logs (call_voice/bill.jsp) and the records (home/calls*.jsp).
 * A call goes check -> call (ringing) -> chat -> finish, or ends as cancel / refuse unanswered.
 */
class Call {
	/** A call is rated when it lasted this long; a ringing call, a talk gone quiet, end after these. */
	static final int COMMENT_SECOND = 10, RING_MS = 90000, BEAT_MS = 60000;
	/** The audio engine's settings check.jsp and the call message carry; the engine here is a stand-in. */
	static final String[] ENGINE = {"endpoint", "bucket_record", "pcm_fast_interal", "pcm_fast_total", "pcm_interal",
			"pcm_total", "pcm_data", "always_record", "pcm_mode", "pcm_equal_interal", "pcm_equal_minute_act",
			"audioJitterBufferMaxPackets", "audioJitterBufferFastAccelerate", "iceTransportsType", "transport",
			"SampleRate", "mysdp", "useOpenSLES", "disableBuildInAEC", "disableBuildInAGC", "disableBuildInNS",
			"pcm_server", "room_server", "room_server2"};

	static void register() {
		Server.route("call/ready.jsp", Call::ready);
		Server.route("call/check.jsp", Call::check);
		Server.route("call_voice/reply.jsp", Call::reply);
		Server.route("call_voice/bill.jsp", Call::bill);
		Server.route("home/calls.jsp", Call::list);
		Server.route("home/calls.conf.jsp", Call::conf);
		Server.route("home/calls.del.jsp", Call::del);
	}

	/** Plain text ok: the client then deletes its copy. */
	static String bill(Req q) {
		Store s = Server.store();
		synchronized (s) {
			s.bills.put(q.get("name"), q.get("content"));
		}
		return "ok";
	}

	static double price(Store.User a) {
		try {
			return Double.parseDouble(a.price);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The callee as the call dialog shows it. */
	static String ready(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid")), a = s.user(q.get("uid2"));
		boolean online = a != null && Server.connected(a.uid);
		return Server.json("head", Home.head(a), "nick", a == null ? "" : a.nick, "online", online ? "yes" : "no",
				"remark", u == null ? "" : "您的余额 " + Home.money(u.balance) + " 元",
				"btn_voice_text", a != null && a.role.equals("angel") ? "语音通话" : "", "btn_voice_style", online ? "blue" : "grey",
				"btn_phone_text", "", "text", a == null ? "用户不存在" : online ? "在线，可以通话" : "当前不在线",
				"price_voice", a == null ? "" : a.price + "元/分钟", "price_phone", "").toString();
	}

	/** Whether a call is on: ringing (for at most RING_MS) or talking (with a heartbeat in BEAT_MS). */
	static boolean live(JSONObject c) {
		long now = System.currentTimeMillis();
		String state = c.optString("state");
		return state.equals("call") && now - c.optLong("time") < RING_MS
				|| state.equals("chat") && now - c.optLong("beat") < BEAT_MS;
	}

	static boolean busy(Store s, String uid) {
		for (JSONObject c : s.calls.values()) {
			if (live(c) && (c.optString("uid").equals(uid) || c.optString("uid2").equals(uid))) return true;
		}
		return false;
	}

	/**
	 * Creates the call when the caller may call: the callee is a counsellor, free and connected,
	 * and the caller's balance pays a minute. seconds is how long the balance lasts. Every key
	 * CallDialog reads comes back, whatever res is.
	 */
	static String check(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid")), a = s.user(q.get("uid2"));
		String res = "ok", text = "正在呼叫", callid = "";
		int seconds = 0;
		synchronized (s) {
			if (u == null || a == null) {
				res = "no";
				text = "用户不存在";
			} else if (!a.role.equals("angel") || price(a) <= 0) {
				res = "no";
				text = "对方暂不接听通话";
			} else if (!q.get("voice").equals("true")) {
				res = "no";
				text = "暂不支持专线电话";
			} else if (busy(s, u.uid)) {
				res = "busy";
				text = "您当前正在通话中";
			} else if (busy(s, a.uid)) {
				res = "busy";
				text = "对方正在通话中，请稍后再呼叫";
			} else if (!Server.connected(a.uid)) {
				res = "offline";
				text = "对方不在线，请稍后再呼叫";
			} else if (u.balance < price(a)) {
				res = "coin";
				text = "余额不足通话一分钟";
			} else {
				seconds = (int) (u.balance / price(a)) * 60;
				callid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + s.nextId();
				s.calls.put(callid, Server.json("callid", callid, "uid", u.uid, "uid2", a.uid, "price", price(a),
						"seconds", seconds, "state", "check", "time", System.currentTimeMillis(), "answer", 0L,
						"beat", 0L, "second", 0, "minutes", 0, "del", new JSONArray(), "seen", false));
			}
		}
		JSONObject o = Server.json("create", callid.equals("") ? "no" : "ok", "res", res, "text", text, "remark", "",
				"voice", q.get("voice"), "callid", callid, "seconds", "" + seconds,
				"nick", u == null ? "" : u.nick, "nick2", a == null ? "" : a.nick, "head", Home.head(u), "head2", Home.head(a),
				"pcm", 0, "pcm2", 0, "BitRate", 0, "SimpleRate", 0, "volume", 20, "volume2", 20,
				"comment_second", "" + COMMENT_SECOND, "mqtt_server", Server.MQTT);
		for (String k : ENGINE) o.put(k, "");
		return o.toString();
	}

	/**
	 * The call's heartbeat, callid=&uid=&act=&second=, from either side: act call (the caller is
	 * ready: the callee is rung over MQTT), answer, chat (every few seconds while talking),
	 * hangup, cancel, refuse. Plain "ok", or "hangup" when the call is over or the caller's balance
	 * does not pay the next minute.
	 */
	static String reply(Req q) throws Exception {
		Store s = Server.store();
		String ring = null, to = null;
		try {
			synchronized (s) {
				JSONObject c = s.calls.get(q.get("callid"));
				String uid = q.get("uid"), act = q.get("act");
				if (c == null || !uid.equals(c.getString("uid")) && !uid.equals(c.getString("uid2"))) return "hangup";
				c.put("second", Math.max(c.getInt("second"), q.num("second", 0)));
				String state = c.getString("state");
				long now = System.currentTimeMillis();
				if (act.equals("call") && state.equals("check") && uid.equals(c.getString("uid"))) {
					c.put("state", "call").put("time", now);
					ring = message(s, c);
					to = c.getString("uid2");
					return "ok";
				}
				if (act.equals("answer") && state.equals("call") && live(c)) {
					c.put("state", "chat").put("answer", now).put("beat", now);
					state = "chat";
				}
				if (act.equals("answer") || act.equals("chat")) {
					if (!state.equals("chat") || !live(c)) return "hangup";
					c.put("beat", now);
					if (!charge(s, c)) {
						c.put("state", "finish");
						return "hangup";
					}
					return "ok";
				}
				if (act.equals("hangup") || act.equals("cancel") || act.equals("refuse")) {
					if (state.equals("chat")) {
						charge(s, c);
						c.put("state", "finish");
					} else if (state.equals("call") || state.equals("check")) {
						c.put("state", act.equals("refuse") ? "refuse" : "cancel");
					}
				}
				return "ok";
			}
		} finally {
			if (ring != null) publish("y" + to, ring);
		}
	}

	/** Takes the minutes the call has run into (at least one) from the caller, while the balance pays. */
	static boolean charge(Store s, JSONObject c) throws Exception {
		Store.User u = s.user(c.getString("uid")), a = s.user(c.getString("uid2"));
		double price = c.getDouble("price");
		int due = Math.max(1, (c.getInt("second") + 59) / 60);
		while (c.getInt("minutes") < due) {
			if (u.balance + 1e-9 < price) return false;
			Pay.charge(u, -price, "语音通话", "与" + a.nick + "通话1分钟", "");
			Pay.earn(a, price, "语音通话", "与" + u.nick + "通话1分钟");
			c.put("minutes", c.getInt("minutes") + 1);
		}
		return true;
	}

	/** The "call" message the callee's MqttUtils reads: the caller's uid, nick and head, and the call's settings. */
	static String message(Store s, JSONObject c) throws Exception {
		Store.User u = s.user(c.getString("uid"));
		JSONObject o = Server.json("type", "call", "uid", u.uid, "nick", u.nick, "head", Home.head(u),
				"callid", c.getString("callid"), "room_id", c.getString("callid"), "seconds", "" + c.getInt("seconds"),
				"comment_second", "" + COMMENT_SECOND, "mqtt_server", Server.MQTT, "pcm", "0",
				"BitRate", "0", "SimpleRate", "0", "volume", "20", "volume2", "20");
		for (String k : ENGINE) o.put(k, "");
		return o.toString();
	}

	/** Publishes as the server, through the embedded broker. */
	static void publish(String topic, String text) {
		if (Server.running == null) return;
		Server.running.broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(text.getBytes(StandardCharsets.UTF_8))).build(), "server");
	}

	/** The user's calls, newest first, that the user has not deleted, within the type's day or month or between date1 and date2. */
	static List<JSONObject> calls(Store s, String uid, Req q) {
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String from = q.get("type").equals("day") ? day : q.get("type").equals("month") ? day.substring(0, 8) + "01" : q.get("date1");
		String to = q.get("type").equals("") ? q.get("date2") : day;
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : s.calls.values()) {
			String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(c.optLong("time")));
			if (c.optString("state").equals("check") || c.optJSONArray("del").toString().contains("\"" + uid + "\"")) continue;
			if (!c.optString("uid").equals(uid) && !c.optString("uid2").equals(uid)) continue;
			if (!from.equals("") && date.compareTo(from) < 0 || !to.equals("") && date.compareTo(to) > 0) continue;
			out.add(0, c);
		}
		return out;
	}

	static String duration(int second) {
		return String.format("%02d:%02d", second / 60, second % 60);
	}

	/** Rows as CallsAdapter reads them: the other side, what became of the call, and how often the two have called. */
	static String list(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		if (me == null) return "[]";
		List<JSONObject> rows = new ArrayList<>();
		synchronized (s) {
			List<JSONObject> all = calls(s, me.uid, q);
			for (JSONObject c : all) {
				boolean caller = c.getString("uid").equals(me.uid);
				if (!caller) c.put("seen", true);
				Store.User p = s.user(c.getString(caller ? "uid2" : "uid"));
				String state = c.getString("state");
				boolean talked = c.getLong("answer") > 0;
				String res = live(c) && state.equals("chat") ? "通话中" : talked ? "通话 " + duration(c.getInt("second"))
						: state.equals("refuse") ? (caller ? "对方已拒绝" : "已拒绝")
						: live(c) ? "呼叫中" : caller ? "未接通" : "未接听";
				long times = all.stream().filter(x -> x.optString("uid").equals(p.uid) || x.optString("uid2").equals(p.uid)).count();
				rows.add(Server.json("uid", p.uid, "gender", p.gender, "age", "" + p.age, "nick", p.nick, "head", Home.head(p),
						"time", Server.time(c.getLong("time")), "address", p.address, "chat_res", res,
						"style", live(c) && state.equals("chat") ? "chatting" : (caller ? "caller" : "called") + (talked ? "1" : "0"),
						"total_num", "" + times, "total_text", "次通话", "t", c.getString("callid")));
			}
		}
		return Server.page(rows, q, 20);
	}

	/** Minutes talked (started minutes) in the user's calls of today ("day") or this month ("month"). */
	static int minutes(Store s, String uid, String type) {
		Req q = new Req("GET", "");
		q.p.put("type", type);
		int m = 0;
		synchronized (s) {
			for (JSONObject c : calls(s, uid, q)) m += (c.optInt("second") + 59) / 60;
		}
		return m;
	}

	/** Incoming calls the user has not yet seen in the records. */
	static int unseen(Store s, String uid) {
		synchronized (s) {
			return (int) s.calls.values().stream().filter(c -> c.optString("uid2").equals(uid)
					&& !c.optString("state").equals("check") && !c.optBoolean("seen")).count();
		}
	}

	/** The title and summary over the day's or month's records. */
	static String conf(Req q) throws Exception {
		Store s = Server.store();
		String type = q.get("type");
		String title = type.equals("day") ? "今日通话" : type.equals("month") ? "本月通话" : "通话记录";
		String content = title + " " + minutes(s, q.get("uid"), type) + " 分钟";
		return Server.json("title", title, "content", Server.enc(content),
				"now", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).toString();
	}

	/** Hides one call (time is its callid) from this user's records; the other side keeps it. */
	static String del(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		synchronized (s) {
			JSONObject c = s.calls.get(q.get("time"));
			if (me == null || c == null) return "fail";
			boolean mine = c.getString("uid").equals(me.uid) && c.getString("uid2").equals(q.get("uid2"))
					|| c.getString("uid2").equals(me.uid) && c.getString("uid").equals(q.get("uid2"));
			if (!mine) return "fail";
			c.getJSONArray("del").put(me.uid);
		}
		return "ok";
	}
}
