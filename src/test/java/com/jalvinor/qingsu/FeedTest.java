package com.jalvinor.qingsu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.jalvinor.qingsu.Steps.http;

import android.os.Bundle;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.bramerel.Pic;
import com.calnozo.Mqtt;
import com.ralvatia.MsgActivity;

import phone.Gallery;
import phone.Phone;
import phone.Runner;
import server.Server;

/**
 * The feed: browsing it, posting with photos, one user's feed. Other users post as their
 * app does, over HTTP: pictures to the img host's yun.do/photo.jsp, then feed/add.jsp.
 */
@RunWith(Runner.class)
public class FeedTest {
	/** The app's process ends with the test: its MQTT client goes offline. */
	@After
	public void closeTheApp() {
		Mqtt.getInstance(RuntimeEnvironment.getApplication()).close();
	}

	/** The feed tab lists several users' posts newest first: one's own (deleted), text with a photo, a gift, photos. */
	@Test
	public void browseTheFeed() throws Exception {
		post("10002", "no", "山里的雨停了", 3);
		giftFeed("10003", "南山", "玫瑰", "rose.png", "愿你开心");
		post("10003", "no", "一个人的夜晚", 1);
		String mine = post("10001", "no", "今晚的月亮很圆", 0);
		Phone phone = Steps.signIn(Steps.start(), "13800000001");

		phone.tap("动态");
		phone.waitFor(1);
		see(phone, "今晚的月亮很圆");
		phone.tap("删除#1");
		phone.tap("确定");
		String screen = phone.screen();
		assertFalse(screen, screen.contains("今晚的月亮很圆"));
		assertEquals(0, rows("id", mine).size());
		assertTrue(screen, screen.contains("小满") && screen.contains("一个人的夜晚"));
		assertTrue(screen, screen.contains("收到了礼物玫瑰") && screen.contains("南山") && screen.contains("愿你开心"));
		phone.tapId("img#1");
		assertEquals(PhotoViewActivity.class, phone.top().getClass());
		phone.back();

		phone.scroll();
		see(phone, "山里的雨停了");
		phone.tap("2");
		List<?> pics = (List<?>) phone.top().getIntent().getExtras().get("pics");
		assertEquals(3, pics.size());
		assertTrue(((Pic) pics.get(2)).url.startsWith(Server.IMG + "feed/"));
		assertEquals("2", phone.top().getIntent().getStringExtra("cur"));
	}

	/** A row's chat, report and profile buttons open their screens with the extras those read; an anonymous poster opens none. */
	@Test
	public void aRowsButtons() throws Exception {
		String id = post("10002", "no", "说给懂的人听", 1);
		post("10003", "yes", "不想让人知道的心事", 0);
		Phone phone = Steps.start();
		phone.tap("动态");
		phone.tap("回复#2");
		see(phone, "登录");
		phone.back();

		Steps.signIn(phone, "13800000001");
		phone.tap("动态");
		phone.tap("回复#1");
		see(phone, "匿名");
		phone.tap("匿名");
		assertEquals(MainPage.class, phone.top().getClass());

		phone.tap("回复#2");
		Bundle b = phone.top().getIntent().getExtras();
		assertEquals(MsgActivity.class, phone.top().getClass());
		assertEquals("10002", b.getString("uid"));
		assertEquals(id, b.getString("feed_id"));
		assertEquals("说给懂的人听", b.getString("feed_text"));
		see(phone, "说给懂的人听");
		phone.back();

		phone.tap("举报#2");
		b = phone.top().getIntent().getExtras();
		assertEquals(ReportActivity.class, phone.top().getClass());
		assertEquals("10002", b.getString("uid"));
		assertTrue(b.getString("remark"), b.getString("remark").startsWith("feed-----------说给懂的人听[img:feed/"));
		phone.back();

		phone.tap("山木");
		assertEquals(UserActivity.class, phone.top().getClass());
		assertEquals("10002", phone.top().getIntent().getStringExtra("uid"));
	}

	/** An empty post is refused, and one the server refuses says why; text with two photos from the gallery uploads them and appears in the user's feed and the feed tab. */
	@Test
	public void postWithPhotos() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000003");
		openSay(phone);
		phone.tap("发布");
		see(phone, "发布内容不能空");
		phone.type("c_content", " ");
		phone.tap("发布");
		phone.waitFor(2);
		assertEquals(SayActivity.class, phone.top().getClass());
		String refused = see(phone, "empty");
		assertFalse(refused, refused.contains("发布成功"));

		phone.type("c_content", "海边走了一下午");
		pick(phone, 2);
		phone.tap("发布");
		phone.waitFor(3);
		assertEquals(MainPage.class, phone.top().getClass());
		JSONObject row = newest("10003");
		assertEquals("photo", row.getString("item"));
		assertEquals("海边走了一下午", URLDecoder.decode(row.getString("content"), UTF_8));
		String[] photos = row.getString("remark").split(",");
		assertEquals(2, photos.length);
		for (String p : photos) {
			assertTrue(p, p.matches("feed/.+\\.jpg\\?ratio=[0-9.]+"));
			assertNotNull(p, Server.store().file("img/" + p.replaceAll("\\?.*", "")));
		}

		phone.tap("我的动态");
		see(phone, "海边走了一下午");
		see(phone, "1  @img");
		phone.back();
		phone.tap("动态");
		see(phone, "海边走了一下午");
	}

	/** The post's picker and posting rules: none picked, at most nine, a photo taken off the grid is not posted, one photo goes inline in a text post, an anonymous post is still its poster's to delete. */
	@Test
	public void pickerAndPostingRules() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000004");
		for (int i = 0; i < 7; i++) Gallery.add("more" + i + ".jpg", 300, 200, Color.GRAY);
		openSay(phone);
		phone.tap("添加图片");
		phone.tap("下一步");
		see(phone, "至少选择一张照片");
		for (int i = 1; i <= 10; i++) phone.tapId("photo#" + i);
		see(phone, "最多选择9张照片");
		see(phone, "(9/9)下一步");
		phone.back();

		phone.type("c_content", "只配一张图");
		pick(phone, 2);
		phone.tapId("del#2");
		phone.tap("匿名发布");
		phone.tap("发布");
		phone.waitFor(2);
		JSONObject row = newest("-10004");
		assertEquals("text", row.getString("item"));
		assertTrue(row.toString(), URLDecoder.decode(row.getString("content"), UTF_8).matches("只配一张图\\[img:feed/.+\\.jpg\\?ratio=1\\.5\\]"));
		assertEquals("匿名", row.getString("nick"));

		phone.tap("我的动态");
		String screen = see(phone, "只配一张图");
		assertTrue(screen, screen.contains("匿名") && screen.contains("删除"));
	}

	/** One's own feed from the hall's button, another's from their profile; each lists only that user's posts. */
	@Test
	public void aUsersFeed() throws Exception {
		post("10005", "no", "灯下写字", 0);
		post("10005", "no", "第二盏灯", 2);
		post("10002", "no", "别人的一条", 0);
		Phone phone = Steps.signIn(Steps.start(), "13800000005");
		phone.tap("大厅");
		phone.tap("动态#1");
		phone.tap("我的动态");
		String screen = see(phone, "我的动态");
		assertTrue(screen, screen.contains("第二盏灯") && screen.contains("灯下写字") && !screen.contains("别人的一条"));
		see(phone, "删除");
		phone.back();

		phone.tap("动态");
		phone.tap("山木");
		phone.tap("动态");
		assertEquals(FeedActivity.class, phone.top().getClass());
		screen = see(phone, "别人的一条");
		assertTrue(screen, screen.contains("的动态") && !screen.contains("灯下写字") && !screen.contains("删除"));
	}

	/** The feed server's rules: who may post and delete; a chat's feed link lists that feed alone, whoever asks. */
	@Test
	public void serverRules() throws Exception {
		assertEquals("no such user", http("feed/add.jsp", "uid=99999&item=text&title=&content=x&remark=&anon=no"));
		assertEquals("empty", http("feed/add.jsp", "uid=10002&item=text&title=&content=+&remark=&anon=no"));
		String id = post("10002", "yes", "只给自己删", 0);
		String other = Server.store().user("10003").sid, owner = Server.store().user("10002").sid;
		assertEquals("no such feed", http("feed/del.jsp?sid=" + other + "&id=" + id, null));
		JSONArray linked = new JSONArray(http("feed/list.jsp?uid=10001&item=all&page_size=20&talk=0&id=" + id + "&page=1", null));
		assertEquals(1, linked.length());
		assertEquals("-10002", linked.getJSONObject(0).getString("uid"));
		assertEquals("ok", http("feed/del.jsp?sid=" + owner + "&id=" + id, null));
		assertEquals("[]", http("feed/list.jsp?uid=10001&item=all&page_size=20&talk=0&id=" + id + "&page=1", null));
	}

	// ---- steps, and the other users' side ----

	static String see(Phone phone, String text) {
		String screen = phone.screen();
		assertTrue(screen, screen.contains(text));
		return screen;
	}

	/** The hall's feed page, its post button. */
	static void openSay(Phone phone) {
		phone.tap("大厅");
		phone.tap("动态#1");
		phone.tap("发布");
		assertEquals(SayActivity.class, phone.top().getClass());
	}

	/** Adds pictures from the gallery: the first n, then the picker's next step. */
	static void pick(Phone phone, int n) {
		phone.tap("添加图片");
		for (int i = 1; i <= n; i++) phone.tapId("photo#" + i);
		phone.tap("(" + n + "/9)下一步");
	}

	/** The server's feed rows whose key has the value (its JSON classes are not the app's: rows are read as text). */
	static List<JSONObject> rows(String key, String value) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		synchronized (Server.store()) {
			for (Object o : Server.store().feeds) {
				JSONObject row = new JSONObject(o.toString());
				if (row.getString(key).equals(value)) out.add(row);
			}
		}
		return out;
	}

	/** The server's newest feed row of this poster (uid, negative when anonymous). */
	static JSONObject newest(String uid) throws Exception {
		List<JSONObject> mine = rows("uid", uid);
		return mine.get(mine.size() - 1);
	}

	/** Another user's app posting a feed as SayActivity does: n pictures uploaded first; the new feed's id. */
	static String post(String uid, String anon, String text, int n) throws Exception {
		String remark = "";
		for (int i = 0; i < n; i++) remark += (i > 0 ? "," : "") + upload();
		String item = n >= 2 ? "photo" : "text";
		if (n == 1) {
			text += "[img:" + remark + "]";
			remark = "";
		}
		http("feed/add.jsp", "uid=" + uid + "&item=" + item + "&title=&content=" + URLEncoder.encode(text, UTF_8)
				+ "&remark=" + URLEncoder.encode(remark, UTF_8) + "&anon=" + anon);
		return newest(anon.equals("yes") ? "-" + uid : uid).getString("id");
	}

	/** A picture sent to the img host's yun.do/photo.jsp; its path?ratio= as the app keeps it. */
	static String upload() throws Exception {
		Server.start();
		BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);
		HttpURLConnection c = (HttpURLConnection) new URL(Server.IMG + "yun.do/photo.jsp?check_do=yes&ratio=1.5&id=1&type=feed&app=yun").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=xx");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\n\r\n".getBytes(UTF_8));
			out.write(jpg.toByteArray());
			out.write("\r\n--xx--\r\n".getBytes(UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			JSONObject o = new JSONObject(new String(in.readAllBytes(), UTF_8));
			return o.getString("url") + "?ratio=" + o.getString("ratio");
		}
	}

	/** A gift row on the recipient's feed, kept as the gift area's gift/send.jsp keeps it (in the server's JSON classes). */
	@SuppressWarnings("unchecked")
	static void giftFeed(String to, String fromNick, String name, String file, String msg) throws Exception {
		server.Store s = Server.store();
		server.Store.User u = s.user(to);
		JSONObject gift = new JSONObject().put("nick", fromNick).put("uid", "10004").put("file", file).put("name", name).put("msg", msg);
		JSONObject row = new JSONObject().put("id", "" + s.nextId()).put("uid", u.uid).put("nick", u.nick).put("head", "")
				.put("gender", u.gender).put("age", "" + u.age).put("time", Server.time(System.currentTimeMillis())).put("item", "gift")
				.put("title", "").put("content", Server.enc(gift.toString())).put("remark", "");
		Object kept = Server.class.getClassLoader().loadClass("org.json.JSONObject").getConstructor(String.class).newInstance(row.toString());
		synchronized (s) {
			((List<Object>) (List<?>) s.feeds).add(kept);
		}
	}

}
