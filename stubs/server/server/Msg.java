package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * msg/*: private chat. Messages are the store's msgs rows (i is the server id, uid the sender,
 * uid2 the receiver); a list shows them as the viewer sees them (role in/out). A user's clear,
 * a deleted or recalled message and a deleted conversation only hide rows. Paid text chats are
 * the store's chats rows: the paying user (a) buys time with an angel (b), the chat waits for the
 * angel's reply, runs, and is billed by the minute when it ends.
 */
class Msg {
	static final int PAGE = 20;

	static void register() {
		Server.route("msg/state.jsp", Msg::state);
		Server.route("msg/file.jsp", Msg::file);
		Server.route("msg/get.jsp", Msg::get);
		Server.route("msg/send.jsp", Msg::send);
		Server.route("msg/read.jsp", Msg::read);
		Server.route("msg/letters.read.jsp", Msg::lettersRead);
		Server.route("msg/back.jsp", Msg::back);
		Server.route("msg/del.jsp", Msg::del);
		Server.route("msg/clear.jsp", Msg::clear);
		Server.route("msg/report.jsp", Msg::report);
		Server.route("msg/text2.jsp", Msg::text2);
		Server.route("msg/search.jsp", Msg::search);
		Server.route("msg/phrase.info.jsp", Msg::phrases);
		Server.route("msg/phrase.add.jsp", Msg::phraseAdd);
		Server.route("msg/phrase.del.jsp", Msg::phraseDel);
		Server.route("msg/reply.create.jsp", Msg::create);
		Server.route("msg/seconds.jsp", Msg::seconds);
		Server.route("msg/act.jsp", Msg::act);
		Server.route("msg/reply.jsp", Msg::reply);
		Server.route("mqtt/online.jsp", Msg::online);
		Server.route("user/visit.jsp", Msg::visit);
	}

	/* ---- messages ---- */

	static String peer(JSONObject m, String me) {
		return me.equals(m.optString("uid")) ? m.optString("uid2") : m.optString("uid");
	}

	/** Whether me sees this message in the chat with its peer. */
	static boolean visible(JSONObject m, String me) {
		return (me.equals(m.optString("uid")) || me.equals(m.optString("uid2"))) && m.optString("state").equals("ok")
				&& m.optInt("i") > Server.store().cleared.getOrDefault(me + ">" + peer(m, me), 0);
	}

	/** Whether the conversation with this message's peer is in me's list. */
	static boolean listed(JSONObject m, String me) {
		return visible(m, me) && m.optInt("i") > Server.store().gone.getOrDefault(me + ">" + peer(m, me), 0);
	}

	/** Unread in the list: from the peer, not read, newer than the last look at the list row. */
	static boolean unread(JSONObject m, String me) {
		return me.equals(m.optString("uid2")) && m.optString("read").equals("no")
				&& m.optInt("i") > Server.store().seen.getOrDefault(me + ">" + m.optString("uid"), 0);
	}

	static List<JSONObject> chat(Store s, String me, String peer) {
		return s.rows(s.msgs, m -> visible(m, me) && peer.equals(peer(m, me)));
	}

	static int last(Store s, String me, String peer) {
		List<JSONObject> rows = chat(s, me, peer);
		return rows.isEmpty() ? 0 : rows.get(rows.size() - 1).optInt("i");
	}

	/** A new message row; gen marks those the server writes (the client has no copy of them). */
	static JSONObject add(Store s, String from, String to, String type, String content, boolean gen) throws Exception {
		synchronized (s) {
			int i = s.nextId();
			JSONObject m = Server.json("i", i, "id", "", "uid", from, "uid2", to, "type", type, "content", content,
					"refer", "", "time", System.currentTimeMillis(), "read", "no", "state", "ok", "gen", gen);
			s.add(s.msgs, m);
			return m;
		}
	}

	/** The time shown above a message: only on the first one and after a pause of 5 minutes. */
	static String shown(List<JSONObject> rows, int index) {
		long t = rows.get(index).optLong("time");
		if (index > 0 && t - rows.get(index - 1).optLong("time") < 5 * 60 * 1000) return "";
		return Server.time(t);
	}

	/** A message as the list of me shows it (MsgAdapter's row). */
	static JSONObject row(Store s, List<JSONObject> rows, int index, String me) throws Exception {
		JSONObject m = rows.get(index);
		String type = m.getString("type");
		boolean out = me.equals(m.getString("uid"));
		Store.User author = s.user(m.getString("uid"));
		String view = type.equals("sys") || type.equals("bill") ? type : type + (out ? "_out" : "_in");
		String content = m.getString("content");
		if (type.equals("bill")) content = m.getString(out ? "content" : "content2");
		JSONObject r = Server.json("i", "" + m.get("i"), "id", "" + m.get("i"), "uid", me, "uid2", peer(m, me),
				"sender", m.get("uid"), "nick", author == null ? "" : author.nick, "head", Home.head(author),
				"type", type, "role", out ? "out" : "in", "item_view_type", view,
				"content", Server.enc(content), "refer", Server.enc(m.optString("refer")),
				"state", "ok", "read", m.get("read"), "check", "hide",
				"time", shown(rows, index), "time2", "" + m.get("time"), "text2", m.optString("text2"));
		if (m.has("feed")) r.put("feed", m.get("feed"));
		if (type.equals("bill")) {
			r.put("title", m.get("title"));
			r.put("btn_comment", out ? "评价" : "");
			r.put("callid", m.get("callid"));
		}
		return r;
	}

	/**
	 * Pages of 20, page 1 the newest, each oldest first. With time=: the rows newer than that,
	 * less the ones this client sent itself. With id= (opened from a search): page 1 is the found
	 * message with up to 39 older and 20 newer rows, pages 3, 4, ... are older and page -3 newer.
	 */
	static String get(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		if (me == null || q.get("uid2").equals("-1")) return "[]";
		List<JSONObject> rows = chat(s, me.uid, q.get("uid2"));
		int from, to;
		if (q.has("time")) {
			long time = Long.parseLong("0" + q.get("time").replaceAll("[^0-9]", ""));
			JSONArray a = new JSONArray();
			for (int k = 0; k < rows.size(); k++) {
				JSONObject m = rows.get(k);
				if (m.optLong("time") > time && !(me.uid.equals(m.optString("uid")) && !m.optBoolean("gen"))) a.put(row(s, rows, k, me.uid));
			}
			return a.toString();
		}
		int page = q.num("page", 1);
		int at = -1;
		for (int k = 0; k < rows.size(); k++) if (("" + rows.get(k).opt("i")).equals(q.get("id"))) at = k;
		if (at >= 0) {
			int start = Math.max(0, at - 39), end = Math.min(rows.size(), at + 21);
			if (page == 1) { from = start; to = end; }
			else if (page > 1) { to = start - PAGE * Math.max(0, page - 3); from = to - PAGE; }
			else { from = end + PAGE * Math.max(0, -page - 3); to = from + PAGE; }
		} else {
			if (page < 1) return "[]";
			to = rows.size() - PAGE * (page - 1);
			from = to - PAGE;
		}
		JSONArray a = new JSONArray();
		for (int k = Math.max(0, from); k < Math.min(rows.size(), to); k++) a.put(row(s, rows, k, me.uid));
		return a.toString();
	}

	/** {state, i, id, remark}: ok with the new row's i, or limit with the reason; a retry (same sender, receiver and id) answers the same. */
	static String send(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		String id = q.get("id");
		String reason = me == null ? "请先登录" : s.user(q.get("uid2")) == null ? "用户不存在"
				: q.get("content").trim().equals("") ? "内容不能为空" : "";
		if (!reason.equals("")) return Server.json("state", "limit", "i", "0", "id", id, "remark", reason).toString();
		synchronized (s) {
			for (JSONObject m : s.msgs) {
				if (m.optString("uid").equals(me.uid) && m.optString("uid2").equals(q.get("uid2")) && !id.equals("") && m.optString("id").equals(id))
					return Server.json("state", "ok", "i", "" + m.get("i"), "id", id, "remark", "").toString();
			}
			JSONObject m = add(s, me.uid, q.get("uid2"), q.get("type"), q.get("content"), false);
			m.put("id", id);
			m.put("refer", q.get("refer"));
			if (q.get("feed").startsWith("{")) m.put("feed", new JSONObject(q.get("feed")));
			List<JSONObject> rows = chat(s, me.uid, q.get("uid2"));
			return Server.json("state", "ok", "i", "" + m.get("i"), "id", id, "remark", shown(rows, rows.size() - 1)).toString();
		}
	}

	static JSONObject byI(Store s, String i) {
		for (JSONObject m : s.rows(s.msgs, m -> ("" + m.opt("i")).equals(i))) return m;
		return null;
	}

	/** The receiver uid has read message i (and may keep its transcript text2). */
	static String read(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			JSONObject m = byI(s, q.get("i"));
			if (m == null || !m.optString("uid2").equals(q.get("uid"))) return "no such message";
			m.put("read", "yes");
			if (!q.get("text2").equals("")) m.put("text2", q.get("text2"));
		}
		return "ok";
	}

	/** The conversation row of uid with uid2 was opened: its count starts again from here. */
	static String lettersRead(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Server.store().seen.put(q.get("uid") + ">" + q.get("uid2"), last(s, q.get("uid"), q.get("uid2")));
		}
		return "ok";
	}

	/** letter/letters.del.jsp: the conversation leaves sid's list until a newer message comes. */
	static String lettersDel(Req q) {
		return mark(q, Server.store().gone);
	}

	/** {res, id, remark, uid, uid2}: the sender recalls a message within 2 minutes; asking again answers the same. */
	static String back(Req q) throws Exception {
		Store s = Server.store();
		String res = "ok", remark = "";
		synchronized (s) {
			JSONObject m = byI(s, q.get("i"));
			if (m == null || !m.optString("uid").equals(q.get("uid"))) {
				res = "fail";
				remark = "消息不存在";
			} else if (!m.optString("state").equals("back")) {
				if (System.currentTimeMillis() - m.optLong("time") > 2 * 60 * 1000) {
					res = "fail";
					remark = "发送超过2分钟的消息不能撤回";
				} else {
					m.put("state", "back");
				}
			}
		}
		return Server.json("res", res, "id", q.get("id"), "remark", remark, "uid", q.get("uid"), "uid2", q.get("uid2")).toString();
	}

	/** Message i is deleted (the client sends only i). */
	static String del(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			JSONObject m = byI(s, q.get("i"));
			if (m != null && m.optString("state").equals("ok")) m.put("state", "del");
		}
		return "ok";
	}

	/** sid's chat history with uid2 is emptied (for sid only). */
	static String clear(Req q) {
		return mark(q, Server.store().cleared);
	}

	/** Keeps, in the given map, the last message of sid's chat with uid2. */
	static String mark(Req q, Map<String, Integer> at) {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		if (me == null) return "请先登录";
		synchronized (s) {
			at.put(me.uid + ">" + q.get("uid2"), last(s, me.uid, q.get("uid2")));
		}
		return "ok";
	}

	/** POST uid (the peer), uid2 (the reporter), content ("id:<id>-<text>"), id. */
	static String report(Req q) throws Exception {
		Store s = Server.store();
		if (s.user(q.get("uid")) == null || s.user(q.get("uid2")) == null) return "no such user";
		s.add(s.reports, Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "reason", "消息", "remark", q.get("content"),
				"msg", q.get("id"), "time", System.currentTimeMillis()));
		return "ok";
	}

	/** The receiver's speech-to-text of a voice message. */
	static String text2(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			JSONObject m = byI(s, q.get("id"));
			if (m == null || !m.optString("uid2").equals(q.get("uid"))) return "no such message";
			m.put("text2", q.get("text2"));
		}
		return "ok";
	}

	/** sid's text messages with uid2 holding word, within date1..date2 (yyyy-MM-dd, either may be ""), newest first. */
	static String search(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		if (me == null) return "[]";
		String word = q.get("word"), d1 = q.get("date1"), d2 = q.get("date2");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject m : chat(s, me.uid, q.get("uid2"))) {
			String date = day.format(new Date(m.optLong("time")));
			if (!(m.optString("type").equals("text") || m.optString("type").equals("auto")) || !m.optString("content").contains(word)
					|| (!d1.equals("") && date.compareTo(d1) < 0) || (!d2.equals("") && date.compareTo(d2) > 0)) continue;
			Store.User author = s.user(m.optString("uid"));
			found.add(Server.json("id", "" + m.get("i"), "uid", m.get("uid"), "uid2", q.get("uid2"), "nick", author.nick,
					"head", Home.head(author), "content", Server.enc(m.optString("content")), "time", Server.time(m.optLong("time"))));
		}
		Collections.reverse(found);
		return Server.page(found, q, PAGE);
	}

	/* ---- quick phrases ---- */

	static String phrases(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		List<JSONObject> rows = new ArrayList<>();
		synchronized (s) {
			for (JSONObject p : s.phrases) {
				if (me != null && p.optString("uid").equals(me.uid))
					rows.add(Server.json("id", p.get("id"), "content", Server.enc(p.optString("content"))));
			}
		}
		return Server.page(rows, q, PAGE);
	}

	/** Plain text ok, or why not. */
	static String phraseAdd(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.bySid(q.get("sid"));
		String content = q.get("content").trim();
		if (me == null) return "请先登录";
		if (content.equals("")) return "内容不能为空";
		synchronized (s) {
			for (JSONObject p : s.phrases) {
				if (p.optString("uid").equals(me.uid) && p.optString("content").equals(content)) return "该常用语已经添加过了";
			}
			s.phrases.add(Server.json("id", "" + s.nextId(), "uid", me.uid, "content", content));
		}
		return "ok";
	}

	static String phraseDel(Req q) {
		Store s = Server.store();
		synchronized (s) {
			s.phrases.removeIf(p -> p.optString("id").equals(q.get("id")) && p.optString("uid").equals(q.get("uid")));
		}
		return "ok";
	}

	/* ---- the people ---- */

	static String role(Store.User u) {
		return u == null ? "user" : u.role;
	}

	/** The price of the angel in a chat between these two, or "". */
	static String price(Store.User me, Store.User peer) {
		if (peer != null && peer.role.equals("angel")) return peer.price;
		return me != null && me.role.equals("angel") ? me.price : "";
	}

	/** {nick, nick2, role1, role2, black, price, head, head2}. The blacklist is kept with user/black.jsp, not here. */
	static String file(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.user(q.get("uid")), peer = s.user(q.get("uid2"));
		return Server.json("nick", me == null ? "" : me.nick, "nick2", peer == null ? "" : peer.nick,
				"role1", role(me), "role2", role(peer), "black", "no", "price", price(me, peer),
				"head", Home.head(me), "head2", Home.head(peer)).toString();
	}

	/** Plain text: yes while uid is connected (or a seed account that counts as present), else no. */
	static String online(Req q) {
		Store.User u = Server.store().user(q.get("uid"));
		return u != null && Hall.present(u) ? "yes" : "no";
	}

	/** myuid opens a chat with uid: a visit. notify yes asks the visitor's app to tell uid, at most once in 10 minutes. */
	static String visit(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.user(q.get("myuid"));
		String uid = q.get("uid");
		if (me == null || s.user(uid) == null) return Server.json("uid", q.get("myuid"), "nick", "", "head", "", "notify", "no").toString();
		long now = System.currentTimeMillis();
		boolean recent;
		synchronized (s) {
			recent = !s.rows(s.visits, v -> v.optString("uid").equals(me.uid) && v.optString("uid2").equals(uid)
					&& now - v.optLong("time") < 10 * 60 * 1000).isEmpty();
			s.add(s.visits, Server.json("uid", me.uid, "uid2", uid, "time", now));
		}
		boolean wants = !"no".equals(Settings.get(uid, "visit_notify"));
		return Server.json("uid", me.uid, "nick", me.nick, "head", Home.head(me), "notify", wants && !recent ? "yes" : "no").toString();
	}

	/* ---- paid text chats ---- */

	/** Whether me pays to chat with peer: peer is an angel with a price and me is not one. */
	static boolean pays(Store.User me, Store.User peer) {
		return me != null && peer != null && !me.uid.equals(peer.uid) && peer.role.equals("angel") && !me.role.equals("angel")
				&& num(peer.price) > 0;
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The seconds a's balance buys with b. */
	static int affords(Store.User a, Store.User b) {
		return (int) Math.floor(a.balance / num(b.price) * 60);
	}

	/** The running chat (wait or chatting) between these two, ended first if its time is up (the app hangs up then; 10 s more are let pass). */
	static JSONObject running(Store s, String x, String y) throws Exception {
		synchronized (s) {
			for (JSONObject c : s.chats) {
				boolean pair = c.optString("uid").equals(x) && c.optString("uid2").equals(y) || c.optString("uid").equals(y) && c.optString("uid2").equals(x);
				if (!pair || c.optString("state").equals("end")) continue;
				if (c.optString("state").equals("chatting") && second(c) >= c.optInt("seconds") + 10) {
					end(s, c, "hangup", c.optString("uid"));
					continue;
				}
				return c;
			}
		}
		return null;
	}

	static int second(JSONObject c) {
		return c.optString("state").equals("chatting") ? (int) ((System.currentTimeMillis() - c.optLong("start")) / 1000) : 0;
	}

	static String clock(int sec) {
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	/**
	 * Ends a chat: cancel (the user, while waiting), refuse (the angel, while waiting) or hangup.
	 * A chat that ran is billed by the started minute, at most the time bought: the user's balance
	 * goes down, the angel's income up, and both chats get the end row and the bill.
	 */
	static void end(Store s, JSONObject c, String act, String by) throws Exception {
		int sec = Math.min(second(c), c.optInt("seconds"));
		boolean ran = c.optString("state").equals("chatting");
		c.put("state", "end");
		c.put("chat_second", sec);
		String a = c.getString("uid"), b = c.getString("uid2");
		String other = by.equals(a) ? b : a;
		if (!ran) {
			add(s, by, other, "chat", (act.equals("refuse") ? "msg-refuse" : "msg-cancel") + ", ", true);
			return;
		}
		double cost = Math.ceil(sec / 60.0) * num(c.getString("price"));
		Store.User payer = s.user(a), angel = s.user(b);
		payer.balance = Math.round((payer.balance - cost) * 100) / 100.0;
		angel.income = Math.round((angel.income + cost) * 100) / 100.0;
		add(s, by, other, "chat", "msg-ok," + clock(sec), true);
		JSONObject bill = add(s, a, b, "bill", "时长 " + clock(sec) + "，支付 " + Home.money(cost) + "元", true);
		bill.put("content2", "时长 " + clock(sec) + "，收入 " + Home.money(cost) + "元");
		bill.put("title", "计费对话");
		bill.put("callid", c.get("callid"));
	}

	/** {code, msg, seconds}: the user buys time with the angel: ok (the chat waits for the angel), less (too little balance). */
	static String create(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.user(q.get("uid")), peer = s.user(q.get("uid2"));
		if (!pays(me, peer)) return Server.json("code", "free", "msg", "与对方对话无需计费", "seconds", 0).toString();
		synchronized (s) {
			JSONObject c = running(s, me.uid, peer.uid);
			if (c != null) return Server.json("code", "ok", "msg", "", "seconds", c.getInt("seconds")).toString();
			int seconds = affords(me, peer);
			if (seconds < 60) return Server.json("code", "less", "msg", "余额不足一分钟，请先充值", "seconds", seconds).toString();
			s.add(s.chats, Server.json("callid", "" + s.nextId(), "uid", me.uid, "uid2", peer.uid, "state", "wait",
					"created", System.currentTimeMillis(), "start", 0, "seconds", seconds, "price", peer.price));
			return Server.json("code", "ok", "msg", "", "seconds", seconds).toString();
		}
	}

	/** {seconds}: what the balance of uid buys with uid2 (0 where nothing is billed). */
	static String seconds(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.user(q.get("uid")), peer = s.user(q.get("uid2"));
		return Server.json("seconds", pays(me, peer) ? affords(me, peer) : 0).toString();
	}

	/** {uid, uid2, act}: cancel, refuse or hangup end the running chat; accept starts it (the angel). */
	static String act(Req q) throws Exception {
		Store s = Server.store();
		String act = q.get("act");
		synchronized (s) {
			JSONObject c = running(s, q.get("uid"), q.get("uid2"));
			if (c != null && (act.equals("cancel") || act.equals("refuse") || act.equals("hangup"))) end(s, c, act, q.get("uid"));
			if (c != null && act.equals("accept") && c.optString("state").equals("wait")) {
				c.put("state", "chatting");
				c.put("start", System.currentTimeMillis());
				add(s, q.get("uid"), c.getString("uid"), "chat", "msg-start, ", true);
			}
		}
		return Server.json("uid", q.get("uid"), "uid2", q.get("uid2"), "act", act).toString();
	}

	/** The paid text chats this user is in, as a bare array (the client drops timers not listed). */
	static String state(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		JSONArray a = new JSONArray();
		List<JSONObject> mine = s.rows(s.chats, c -> !c.optString("state").equals("end") && (c.optString("uid").equals(uid) || c.optString("uid2").equals(uid)));
		for (JSONObject c0 : mine) {
			boolean payer = c0.optString("uid").equals(uid);
			JSONObject c = running(s, c0.optString("uid"), c0.optString("uid2"));
			if (c == null) continue;
			String st = c.optString("state").equals("wait") && !payer ? "wait2" : c.optString("state");
			a.put(Server.json("uid2", payer ? c.get("uid2") : c.get("uid"), "state", st, "chat_second", second(c),
					"seconds", c.get("seconds"), "role", payer ? "a" : "b"));
		}
		return a.toString();
	}

	/**
	 * The chat's state for uid with uid2 (type msg-reply). An angel's first message while the
	 * user waits (act=send) starts the chat: the angel's app gets state start and says so.
	 */
	static String reply(Req q) throws Exception {
		Store s = Server.store();
		Store.User me = s.user(q.get("uid")), peer = s.user(q.get("uid2"));
		String state = "ready", text = "", tt = "", btn = "", payMode = "free", callid = "";
		int sec = 0;
		boolean payer = pays(me, peer);
		synchronized (s) {
			JSONObject c = me == null || peer == null ? null : running(s, me.uid, peer.uid);
			if (c == null && payer) {
				payMode = "pay";
				text = "计费对话 price元/分钟";
			}
			if (c != null) {
				callid = c.getString("callid");
				payer = c.getString("uid").equals(me.uid);
				payMode = payer ? "bill" : "free";
				if (c.getString("state").equals("wait") && !payer && q.get("act").equals("send")) {
					c.put("state", "chatting");
					c.put("start", System.currentTimeMillis());
					state = "start";
				} else if (c.getString("state").equals("wait")) {
					state = payer ? "wait" : "wait2";
					text = payer ? "等待对方回复" : "对方发起了计费对话，回复即开始计时";
					btn = payer ? "取消,cancel" : "拒绝,refuse";
				} else {
					state = "chatting";
				}
				if (!state.startsWith("wait")) {
					sec = second(c);
					text = "正在对话";
					tt = "0";
					btn = "结束,hangup";
				}
			}
		}
		return Server.json("type", "msg-reply", "uid2", q.get("uid2"), "state", state, "text", text, "tt", tt,
				"btn", btn, "btn2", "", "chat_second", sec, "callid", callid, "role", payer ? "a" : "b", "act", q.get("act"),
				"busy", "no", "busy2", "no", "pay_mode", payMode, "msg_day_text", "输入消息", "msg_day_text2", "",
				"online", peer != null && Hall.present(peer) ? "yes" : "no").toString();
	}
}
