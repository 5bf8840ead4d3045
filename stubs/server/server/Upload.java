package server;

/**
 * Uploads to the file hosts. Each keeps the file in the store, where a GET of the URL the
 * client builds finds it. Image uploads answer paths relative to the img host (the client puts
 * R.string.server_img / R.string.img in front; endpoints that keep such a path use Server.abs).
 * Their answers must stay ASCII: one client reads them a byte per char.
 */
class Upload {
	static void register() {
		Server.route("/img/do/photo.jsp", Upload::photo);
		Server.route("/img/yun.do/photo.jsp", Upload::photo);
		Server.route("/img/yun.do/cut.jsp", Upload::photo);
		Server.route("/img/tools/upload.photo.jsp", Upload::feedPhoto);
		Server.route("/img/tools/upload.head.jsp", Upload::plain);
		Server.route("/img/tools/upload.home_cover.jsp", Upload::plain);
		Server.route("/voice/tools/upload.amr.jsp", Upload::voice);
	}

	/** Keeps the first file part under img/<kind>/<who>/<millis>.<ext>; returns the path below img/, or null. */
	static String keep(Req q, String kind, String ext) {
		if (q.files.isEmpty()) return null;
		Store.User u = Server.store().bySid(q.get("sid"));
		String who = !q.get("uid").equals("") ? q.get("uid") : u != null ? u.uid : "0";
		String path = kind + "/" + who + "/" + System.currentTimeMillis() + Server.store().nextId() + "." + ext;
		Server.store().putFile("img/" + path, q.files.values().iterator().next(), "");
		return path;
	}

	/** do/photo.jsp, yun.do/photo.jsp, yun.do/cut.jsp: {url, check, ratio}; check "ok" or "error:<reason>". */
	static String photo(Req q) throws Exception {
		String type = q.get("type").replaceAll("[^a-z0-9_]", "");
		if (type.equals("")) type = "photo";
		String path = keep(q, type, "jpg");
		if (path == null) return Server.json("url", "", "check", Server.enc("error:no file"), "ratio", "").toString();
		String ratio = q.get("ratio").equals("") ? "1" : q.get("ratio");
		return Server.json("url", path, "check", "ok", "ratio", ratio).toString();
	}

	/** tools/upload.photo.jsp: {url} with a query already on it (the client appends &item=photo). */
	static String feedPhoto(Req q) throws Exception {
		String path = keep(q, "feed", "jpg");
		if (path == null) return Server.json("url", "").toString();
		return Server.json("url", Server.IMG + path + "?num=" + q.get("num")).toString();
	}

	/** tools/upload.head.jsp, tools/upload.home_cover.jsp: plain text, the file's URL. */
	static String plain(Req q) {
		String path = keep(q, "head", "jpg");
		return path == null ? "no file" : Server.IMG + path;
	}

	/** tools/upload.amr.jsp (on the voice host): plain text, the voice file's URL. */
	static String voice(Req q) {
		if (q.files.isEmpty()) return "no file";
		String path = "voice/letter/" + q.get("uid") + "/" + System.currentTimeMillis() + Server.store().nextId() + ".amr";
		return Server.store().putFile(path, q.files.values().iterator().next(), "audio/amr");
	}
}
