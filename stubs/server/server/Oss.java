package server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;

/**
 * The object storage the app's OSS client puts voice files in (PUT /oss/<bucket>/<key>, served
 * back at the same path): its configuration (call/conf.jsp), the signer the client asks for each
 * request's signature (oss/sig.jsp), which a PUT must carry, and the check of an uploaded voice.
 */
class Oss {
	static final String KEY_ID = "yunqingsu";
	static final byte[] SECRET = new byte[20];

	static {
		new SecureRandom().nextBytes(SECRET);
	}

	static void register() {
		Server.route("call/conf.jsp", Oss::conf);
		Server.route("oss/sig.jsp", Oss::sig);
		Server.route("oss/check.voice.jsp", Oss::checkVoice);
	}

	/** {endpoint, bucket_*, domain_msg, comment_second}: chat voices go to bucket msg, played from domain_msg + key. */
	static String conf(Req q) throws Exception {
		return Server.json("endpoint", Server.HOST + "oss", "bucket_answer", "answer", "bucket_voice", "voice",
				"bucket_dub", "dub", "bucket_msg", "msg", "domain_msg", Server.HOST + "oss/msg/", "comment_second", 600).toString();
	}

	static String sign(String content) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
		return "OSS " + KEY_ID + ":" + Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
	}

	/** {signature}: the Authorization value for the string to sign (VERB, Content-MD5, Content-Type, Date, /bucket/key). */
	static String sig(Req q) throws Exception {
		return Server.json("signature", sign(q.get("content"))).toString();
	}

	/** Whether a PUT to /oss/<bucket>/<key> carries the signature of its own headers. */
	static boolean signed(HttpExchange x, String path) throws Exception {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String content = "PUT\n" + head(x, "Content-MD5") + "\n" + head(x, "Content-Type") + "\n" + head(x, "Date") + "\n"
				+ path.substring("/oss".length());
		return auth != null && auth.equals(sign(content));
	}

	static String head(HttpExchange x, String name) {
		String v = x.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	/** {id, code, msg, content, task_id}: code ok when the voice object is in the bucket of its type (msg, answer, voice). */
	static String checkVoice(Req q) throws Exception {
		String bucket = q.get("type").equals("msg") ? "msg" : q.get("type").equals("answer") ? "answer" : "voice";
		String key = q.get("voice");
		boolean there = Server.store().file("oss/" + bucket + "/" + key) != null;
		return Server.json("id", key, "code", there ? "ok" : "none", "msg", there ? "" : "语音没有上传成功",
				"content", "", "task_id", "").toString();
	}
}
