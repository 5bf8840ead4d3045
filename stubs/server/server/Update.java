package server;

import java.io.IOException;
import java.io.OutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * update/*: the version the server holds (conf version_code) against the app's, and the APK it
 * serves: a small file of that version, sent at a modest pace, as a phone network would, so the
 * app's download shows its progress.
 */
class Update {
	static final int APK_SIZE = 192 * 1024;
	static final int CHUNK = 8 * 1024;

	static void register() {
		Server.route("update/check.jsp", Update::check);
		Server.route("update/get.jsp", Update::get);
		Server.route("update/cancel.jsp", Update::cancel);
	}

	static int version() {
		return Server.store().conf.optInt("version_code");
	}

	/** Whether this user postponed the version the server holds. */
	static boolean postponed(String uid) {
		Store s = Server.store();
		synchronized (s) {
			return ("" + version()).equals(s.postponed.get(uid));
		}
	}

	static String check(Req q) throws Exception {
		return Server.json("update", q.num("version_code", 0) < version() ? "yes" : "no").toString();
	}

	/** {version_code, mode, url, content}: the APK of the version held, downloaded in the background. */
	static String get(Req q) throws Exception {
		int v = version();
		String content = "新版本 " + v + " 已发布，更新后体验更流畅。";
		return Server.json("version_code", "" + v, "mode", Server.store().conf.optString("update_mode"),
				"url", "download:" + Server.HOST + apk(v), "content", Server.enc(content)).toString();
	}

	static String cancel(Req q) {
		Store s = Server.store();
		synchronized (s) {
			if (!q.get("uid").equals("0")) s.postponed.put(q.get("uid"), q.get("version_code"));
		}
		return "ok";
	}

	static String apk(int v) {
		return "update/qingsu-" + v + ".apk";
	}

	/** The APK file: made on first request, sent CHUNK by CHUNK with a short pause. */
	static boolean serve(HttpExchange x, String path) throws IOException {
		if (!path.equals("/" + apk(version()))) return false;
		Store s = Server.store();
		byte[] data;
		synchronized (s) {
			data = s.file(path.substring(1));
			if (data == null) {
				data = new byte[APK_SIZE];
				byte[] head = ("PK qingsu " + version() + "\n").getBytes();
				for (int i = 0; i < data.length; i++) data[i] = i < head.length ? head[i] : (byte) ('a' + i % 26);
				s.putFile(path.substring(1), data, "application/vnd.android.package-archive");
			}
		}
		x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		x.sendResponseHeaders(200, data.length);
		try (OutputStream out = x.getResponseBody()) {
			for (int at = 0; at < data.length; at += CHUNK) {
				out.write(data, at, Math.min(CHUNK, data.length - at));
				out.flush();
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}
}
