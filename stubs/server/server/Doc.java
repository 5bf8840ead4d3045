package server;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * doc/*.jsp: the plain HTML pages the app shows in its web views (the seed's docs). The Web
 * activity appends ?uid=&gender=&role= to them, which the pages ignore.
 */
class Doc {
	static void register() throws Exception {
		JSONObject docs = Server.store().seed.getJSONObject("docs");
		Iterator<String> names = docs.keys();
		while (names.hasNext()) {
			String name = names.next();
			JSONObject doc = docs.getJSONObject(name);
			Server.route("doc/" + name + ".jsp", q -> page(doc));
		}
	}

	static String page(JSONObject doc) throws Exception {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + doc.getString("title") + "</title></head><body>"
				+ doc.getString("body") + "</body></html>";
	}
}
