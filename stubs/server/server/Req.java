package server;

import java.util.HashMap;
import java.util.Map;

/**
 * A request as the endpoints see it: the path, and the parameters of the query string, of a
 * form body and of the text parts of a multipart body, merged; file parts apart.
 */
public class Req {
	public final String method;
	public final String path;
	public final Map<String, String> p = new HashMap<>();
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, String> fileNames = new HashMap<>();
	public byte[] body = new byte[0];
	/** The address the request came from. */
	public String from = "";

	public Req(String method, String path) {
		this.method = method;
		this.path = path;
	}

	/** The parameter, or "" when it was not sent. */
	public String get(String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	public boolean has(String key) {
		return p.containsKey(key);
	}

	public int num(String key, int dflt) {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** The 1-based page the list views append as &page=N. */
	public int page() {
		return Math.max(1, num("page", 1));
	}
}
