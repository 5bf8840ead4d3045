package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * regist/*: what RegistFileActivity asks after a first SMS login: nickname ideas, then the
 * chosen nickname and gender, and the new device's profile; and whether a number is free.
 */
class Regist {
	static void register() {
		Server.route("regist/nick.rand.jsp", Regist::nickRand);
		Server.route("regist/file.update.jsp", Regist::fileUpdate);
		Server.route("regist/give.jsp", Regist::give);
		Server.route("regist/check.jsp", Regist::check);
	}

	/** Plain text: "ok" when no account holds the number, else "no". */
	static String check(Req q) {
		return Server.store().byPhone(q.get("phone")) == null ? "ok" : "no";
	}

	/** The device profile a new account sends once, kept as sent. */
	static String give(Req q) throws Exception {
		Store s = Server.store();
		JSONObject row = new JSONObject(q.p);
		row.put("time", System.currentTimeMillis());
		s.add(s.gives, row);
		return "ok";
	}

	/** Plain text: a few free nicknames from the seed, comma-separated, ending with the chip that opens a custom nickname. */
	static String nickRand(Req q) throws Exception {
		Store s = Server.store();
		String gender = q.get("gender");
		List<String> free = new ArrayList<>();
		for (String g : new String[] {"boy", "girl"}) {
			if (!gender.equals(g) && (gender.equals("boy") || gender.equals("girl"))) continue;
			JSONArray all = s.seed.getJSONObject("nicks").getJSONArray(g);
			for (int i = 0; i < all.length(); i++) {
				String nick = all.getString(i);
				if (s.users(u -> u.nick.equals(nick)).isEmpty()) free.add(nick);
			}
		}
		Collections.shuffle(free);
		List<String> out = new ArrayList<>(free.subList(0, Math.min(5, free.size())));
		out.add("自定义");
		return String.join(",", out);
	}

	static String fileUpdate(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			if (u == null) return "no such account";
			if (!q.get("nick").trim().equals("")) u.nick = q.get("nick").trim();
			if (!q.get("gender").equals("")) u.gender = q.get("gender");
		}
		return "ok";
	}
}
