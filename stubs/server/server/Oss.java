package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * oss/*: what the OSS stand-in asks before an upload (a signature) and the voice check after it.
 * Speech recognition is not available here, so a check finds no transcript.
 */
class Oss {
	static final String KEY_ID = "qingsu";
	static final String SECRET = "replacement-server";

	static void register() {
		Server.route("oss/sig.jsp", Oss::sig);
		Server.route("oss/check.voice.jsp", Oss::checkVoice);
	}

	/** {signature: "OSS id:base64(hmac-sha1(secret, content))"} for the string the client signs. */
	static String sig(Req q) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String sign = Base64.getEncoder().encodeToString(mac.doFinal(q.get("content").getBytes(StandardCharsets.UTF_8)));
		return Server.json("signature", "OSS " + KEY_ID + ":" + sign).toString();
	}

	/** The bucket call/conf.jsp names for each kind of voice. */
	static String bucket(String type) {
		return type.equals("answer") ? "answer" : type.equals("voice") ? "voice" : "msg";
	}

	/** The uploaded object, or null when nothing (or no more than a WAV header) arrived under the key. */
	static byte[] object(String type, String key) {
		byte[] data = Server.store().file("oss/" + bucket(type) + "/" + key);
		return data == null || data.length <= 44 ? null : data;
	}

	/** type=voice|answer|msg: {id (the key), code, msg, content, task_id}. */
	static String checkVoice(Req q) throws Exception {
		String key = q.get("voice");
		boolean ok = !key.equals("") && object(q.get("type"), key) != null;
		return Server.json("id", key, "code", ok ? "ok" : "fail", "msg", ok ? "" : "语音没有上传成功，请重试",
				"content", "", "task_id", ok ? key : "").toString();
	}
}
