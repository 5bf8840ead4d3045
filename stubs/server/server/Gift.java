package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * gift/*: the seeded gift catalogue and sending a gift, paid from the sender's balance. The
 * receiver earns its price as income and as charm, finds it among its gifts (a feed row, item
 * gift) and in the chat (a message, type gift).
 */
class Gift {
	static void register() {
		Server.route("gift/list.jsp", Gift::list);
		Server.route("gift/send.jsp", Gift::send);
	}

	/** ?type=all or one type of the seed's gift_types; {file, name, pic, price}. */
	static String list(Req q) throws Exception {
		String type = q.get("type");
		JSONArray gifts = Server.store().seed.getJSONArray("gifts");
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < gifts.length(); i++) {
			JSONObject g = gifts.getJSONObject(i);
			if (!type.equals("") && !type.equals("all") && !type.equals(g.optString("type"))) continue;
			rows.add(Server.json("file", g.getString("file"), "name", g.getString("name"),
					"pic", Server.IMG + "gift/" + g.getString("file"), "price", g.getString("price")));
		}
		return Server.page(rows, q, 30);
	}

	static JSONObject gift(String file) throws Exception {
		JSONArray gifts = Server.store().seed.getJSONArray("gifts");
		for (int i = 0; i < gifts.length(); i++) {
			if (gifts.getJSONObject(i).optString("file").equals(file)) return gifts.getJSONObject(i);
		}
		return null;
	}

	/**
	 * {sid, uid2, file, anon, msg, id}: JSON {code, msg, i (the chat message's id)}, code ok or
	 * less (balance too low); sent without the chat's id (GiftActivity), the bare code.
	 */
	static String send(Req q) throws Exception {
		Store s = Server.store();
		JSONObject g = gift(q.get("file"));
		String code, msg, i = "";
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			Store.User to = s.user(q.get("uid2"));
			double price = g == null ? 0 : Pay.number(g.optString("price"));
			if (u == null) {
				code = "login";
				msg = "请先登录";
			} else if (g == null || to == null) {
				code = "none";
				msg = g == null ? "没有这个礼物" : "没有这个用户";
			} else if (u == to) {
				code = "self";
				msg = "不能给自己送礼物";
			} else if (u.balance < price) {
				code = "less";
				msg = "余额不足";
			} else {
				boolean anon = q.get("anon").equals("yes");
				String name = g.getString("name");
				long now = System.currentTimeMillis();
				Pay.charge(u, -price, "赠送礼物", "送给" + to.nick + "「" + name + "」", "");
				Pay.earn(to, price, "收到礼物", (anon ? "匿名" : u.nick) + "送的「" + name + "」");
				to.cvalue += (int) price;
				s.cvalues.add(Server.json("uid", to.uid, "name", "收到礼物", "num", "" + (int) price, "remark", (anon ? "匿名" : u.nick) + "送的「" + name + "」",
						"sum", "" + to.cvalue, "time", now));
				int n = s.nextId();
				i = "" + n;
				s.msgs.add(Server.json("i", n, "id", q.get("id").equals("") ? i : q.get("id"), "uid", u.uid, "uid2", to.uid,
						"type", "gift", "content", Server.json("file", g.getString("file"), "name", name, "msg", q.get("msg"),
								"price", g.getString("price")).toString(),
						"refer", "", "feed", "", "time", now, "read", "no", "state", "ok"));
				JSONObject content = Server.json("nick", anon ? "匿名" : u.nick, "uid", anon ? "0" : u.uid,
						"file", g.getString("file"), "name", name, "msg", q.get("msg"));
				s.feeds.add(Server.json("id", "" + s.nextId(), "uid", to.uid, "nick", to.nick, "head", Home.head(to),
						"gender", to.gender, "age", "" + to.age, "time", Server.time(now), "item", "gift", "title", "",
						"content", Server.enc(content.toString()), "remark", ""));
				code = "ok";
				msg = "赠送成功";
			}
		}
		if (!q.has("id")) return code;
		return Server.json("code", code, "msg", msg, "i", i).toString();
	}
}
