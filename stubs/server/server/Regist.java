package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * regist/*: what RegistFileActivity asks after a first SMS login: nickname ideas, then the
 * chosen nickname and gender.
 */
class Regist {
	static void register() {
		Server.route("regist/nick.rand.jsp", Regist::nickRand);
		Server.route("regist/file.update.jsp", Regist::fileUpdate);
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
