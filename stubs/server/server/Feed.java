package server;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** feed/*: the moments. */
class Feed {
	static void register() {
		Server.route("feed/list.jsp", Feed::list);
	}

	/** Newest first; ?good=1 is every feed, ?uid= one poster's (anonymous ones too), ?item= one kind. */
	static String list(Req q) {
		Store s = Server.store();
		String uid = q.get("uid");
		String item = q.get("item");
		List<JSONObject> rows = s.rows(s.feeds, f -> (uid.equals("") || uid.equals(f.optString("uid")) || ("-" + uid).equals(f.optString("uid")))
				&& (item.equals("") || item.equals("all") || item.equals(f.optString("item"))));
		Collections.reverse(rows);
		return Server.page(rows, q, q.num("page_size", 20));
	}
}
