package server;

/**
 * voice/*: the voice introduction. The checked upload is kept under the voice host, and the
 * profile and the hall play it from there ("<url>?<seconds>").
 */
class Voice {
	static void register() {
		Server.route("voice/add.jsp", Voice::add);
	}

	/** Plain text ok, or why not. */
	static String add(Req q) {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		if (u == null) return "请先登录";
		String key = q.get("url");
		byte[] data = Oss.object("voice", key);
		if (key.equals("") || data == null) return "语音不存在，请重新录制";
		int second = q.num("second", 0);
		if (second < 1) return "录制时间太短";
		String url = s.putFile("voice/intro/" + u.uid + "/" + key.replaceAll("[^A-Za-z0-9_.-]", ""), data, "audio/wav");
		synchronized (s) {
			u.voice = url + "?" + second;
		}
		return "ok";
	}
}
