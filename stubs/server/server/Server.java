package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.config.MemoryConfig;

/**
 * The replacement backend the app talks to, on this machine: HTTP on localhost:8765 (/api/ for
 * R.string.server, /img/ and /voice/ for the file hosts and their uploads, /oss for the OSS
 * stand-in's PUTs) and an embedded MQTT broker on localhost:8766. Endpoints live in one class
 * per area, each registering its paths with route(); all state is in the Store.
 */
public class Server {
	public static final int PORT = 8765;
	public static final int MQTT_PORT = 8766;
	public static final String HOST = "http://localhost:" + PORT + "/";
	public static final String API = HOST + "api/";
	public static final String IMG = HOST + "img/";
	public static final String VOICE = HOST + "voice/";
	public static final String MQTT = "tcp://localhost:" + MQTT_PORT;
	static final String SEED = "stubs/server/seed.json";

	static final Map<String, Api> routes = new HashMap<>();
	static Store store;
	static Server running;
	static boolean joined;

	HttpServer http;
	io.moquette.broker.Server broker;

	/** Registers an endpoint: a path under /api/ ("block/check.jsp") or a whole one ("/img/do/photo.jsp"). */
	public static void route(String path, Api api) {
		routes.put(path, api);
	}

	static void register() throws Exception {
		Doc.register();
		Block.register();
		Login.register();
		Code.register();
		Regist.register();
		Act.register();
		Click.register();
		Letter.register();
		Msg.register();
		Talk.register();
		Hall.register();
		Home.register();
		Feed.register();
		Call.register();
		Report.register();
		Comment.register();
		Pay.register();
		Upload.register();
		Apply.register();
		SetPhone.register();
		Week.register();
		Flash.register();
		File.register();
		Auto.register();
		Score.register();
		Gift.register();
		Users.register();
		Phone.register();
		Cancel.register();
		Role.register();
		Update.register();
		Notice.register();
		Oss.register();
		Voice.register();
		Invite.register();
		Share.register();
		More.register();
		Dub.register();
	}

	/**
	 * Starts the HTTP server and the broker once per JVM. When something already answers on
	 * port 8765 (the server of an earlier start) it starts nothing and returns null; store() and
	 * smsCode() then see no state, since it lives in that other server.
	 */
	public static synchronized Server start() {
		if (running != null || joined) return running;
		if (answers(PORT)) {
			joined = true;
			System.out.println("[server] " + HOST + " already answers: using it");
			return null;
		}
		try {
			store = new Store(Paths.get(SEED));
			register();
			Server s = new Server();
			s.open();
			running = s;
		} catch (Exception e) {
			throw new RuntimeException("server did not start: " + e, e);
		}
		return running;
	}

	/**
	 * A fresh world for the next test, as if the server had just started: the seed's state again
	 * and no device connected (an earlier test's app, still running in its old sandbox, is cut off).
	 */
	public static synchronized void reset() throws Exception {
		if (running == null) return;
		store = new Store(Paths.get(SEED));
		Users.voices();
		for (ClientDescriptor c : running.broker.listConnectedClients()) running.broker.disconnectClient(c.getClientID());
	}

	/** The state of the server started in this JVM (null if none was). */
	public static Store store() {
		return store;
	}

	/** The last code code/sms.jsp "sent" to this phone, or null. */
	public static String smsCode(String phone) {
		return store == null ? null : store.code(phone);
	}

	/** Whether a device of this user is connected to the broker (the app's client id is id_<uid>_<millis>). */
	public static boolean connected(String uid) {
		if (running == null || running.broker == null) return false;
		for (ClientDescriptor c : running.broker.listConnectedClients()) {
			if (c.getClientID().startsWith("id_" + uid + "_")) return true;
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		if (start() == null) return;
		Thread.currentThread().join();
	}

	void open() throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		Properties p = new Properties();
		p.setProperty("host", "localhost");
		p.setProperty("port", "" + MQTT_PORT);
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		p.setProperty("netty.epoll", "false");
		broker = new io.moquette.broker.Server();
		broker.startServer(new MemoryConfig(p));
		System.out.println("[server] http " + HOST + ", mqtt " + MQTT);
	}

	static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("localhost", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void handle(HttpExchange x) throws IOException {
		String method = x.getRequestMethod();
		String path = x.getRequestURI().getPath().replaceAll("/{2,}", "/");
		try {
			Req q = new Req(method, path);
			q.from = x.getRemoteAddress().getAddress().getHostAddress();
			query(x.getRequestURI().getRawQuery(), q.p);
			q.body = x.getRequestBody().readAllBytes();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type == null) type = "";
			if (type.startsWith("application/x-www-form-urlencoded")) {
				query(new String(q.body, StandardCharsets.UTF_8), q.p);
			} else if (type.startsWith("multipart/form-data")) {
				multipart(q, type);
			}

			Api api = path.startsWith("/api/") ? routes.get(path.substring(5)) : routes.get(path);
			if (api != null) {
				send(x, 200, "text/html; charset=utf-8", api.answer(q).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String file = path.substring(1);
			if (method.equals("PUT") && path.startsWith("/oss/")) {
				if (!Oss.signed(x, path)) {
					send(x, 403, "text/plain", "signature does not match".getBytes(StandardCharsets.UTF_8));
					return;
				}
				store.putFile(file, q.body, type);
				x.getResponseHeaders().set("ETag", "\"" + md5(q.body) + "\"");
				send(x, 200, "text/plain", new byte[0]);
				return;
			}
			if (Update.serve(x, path)) return;
			byte[] data = store.file(file);
			if (data != null) {
				send(x, 200, mime(file, store.fileType(file)), data);
				return;
			}
			if (placeholder(path)) {
				send(x, 200, "image/png", png(path));
				return;
			}
			System.out.println("[server] 404 " + method + " " + x.getRequestURI());
			send(x, 404, "text/plain; charset=utf-8", ("no such page: " + path).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.out.println("[server] fault on " + method + " " + x.getRequestURI());
			e.printStackTrace();
			send(x, 500, "text/plain; charset=utf-8", ("server fault: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		boolean none = body.length == 0 || x.getRequestMethod().equals("HEAD");
		x.sendResponseHeaders(status, none ? -1 : body.length);
		if (!none) x.getResponseBody().write(body);
		x.close();
	}

	/** Lenient: values are often sent unencoded, so a bad escape keeps the raw text. */
	static void query(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	public static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Text parts become parameters; parts with a filename become files. */
	static void multipart(Req q, String type) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!m.find()) return;
		byte[] b = q.body;
		byte[] delim = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(b, delim, 0);
		while (at >= 0) {
			int start = at + delim.length + 2;
			int next = indexOf(b, delim, start);
			int head = indexOf(b, blank, start);
			if (next < 0 || head < 0 || head > next) break;
			String h = new String(b, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
			String name = attr(h, "name");
			String file = attr(h, "filename");
			if (name != null && file == null) q.p.put(name, new String(data, StandardCharsets.UTF_8));
			if (name != null && file != null) {
				q.files.put(name, data);
				q.fileNames.put(name, file);
			}
			at = next;
		}
	}

	static String attr(String head, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] b, byte[] part, int from) {
		for (int i = Math.max(0, from); i <= b.length - part.length; i++) {
			int j = 0;
			while (j < part.length && b[i + j] == part[j]) j++;
			if (j == part.length) return i;
		}
		return -1;
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder s = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(data)) s.append(String.format("%02X", x));
		return s.toString();
	}

	static String mime(String path, String given) {
		if (given != null && !given.equals("") && !given.startsWith("application/octet-stream")) return given;
		String p = path.toLowerCase();
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
		if (p.endsWith(".gif")) return "image/gif";
		if (p.endsWith(".wav")) return "audio/wav";
		if (p.endsWith(".amr")) return "audio/amr";
		if (p.endsWith(".mp3")) return "audio/mpeg";
		return "application/octet-stream";
	}

	/** The pictures the seed names (heads, banner, level badges, gifts) are plain placeholders. */
	static boolean placeholder(String path) {
		return (path.startsWith("/img/seed/") || path.startsWith("/img/gift/"))
				&& (path.endsWith(".png") || path.endsWith(".jpg"));
	}

	/** A small PNG of one colour, the colour picked from the path. */
	static byte[] png(String path) throws IOException {
		BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 96; x++) im.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	/* Helpers for the endpoint classes. */

	/** URL-encoded UTF-8, for the fields the client runs through URLDecoder. */
	public static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/** An image path relative to the img host made absolute; absolute ones and "" stay. */
	public static String abs(String url) {
		return url == null || url.equals("") || url.startsWith("http") ? url : IMG + url;
	}

	/** Time as the lists show it: HH:mm today, else MM-dd HH:mm. */
	public static String time(long ms) {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (day.equals(new SimpleDateFormat("yyyyMMdd").format(new Date(ms)))) {
			return new SimpleDateFormat("HH:mm").format(new Date(ms));
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(ms));
	}

	/** A JSON object from key, value, key, value, ... */
	public static JSONObject json(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** One page (the request's page=N, 1-based) of rows as the list views read it: a bare array. */
	public static String page(List<JSONObject> rows, Req q, int size) {
		JSONArray a = new JSONArray();
		int from = (q.page() - 1) * size;
		for (int i = from; i < rows.size() && i < from + size; i++) a.put(rows.get(i));
		return a.toString();
	}
}
