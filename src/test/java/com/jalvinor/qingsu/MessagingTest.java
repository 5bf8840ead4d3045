package com.jalvinor.qingsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.widget.TextView;

import com.ralvatia.MsgActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;
import phone.Runner;
import phone.Speaker;
import server.Server;
import server.Store;

/**
 * Conversations, chat by text, voice and pictures, message actions, paid timed
 * chat, phrases, search, clearing and text size, notification choices and notifications. The
 * other user is test code acting as the app does: the server's HTTP API and MQTT on y<uid>.
 */
@RunWith(Runner.class)
public class MessagingTest {

	/** The other user of a chat: sends and reads through the server's API and hears its MQTT topic. */
	static class Peer implements AutoCloseable {
		final Store.User me;
		final MqttClient mqtt;
		final List<String> heard = new CopyOnWriteArrayList<>();
		int next = (int) (System.currentTimeMillis() % 100000000);

		Peer(String uid) throws Exception {
			me = Server.store().user(uid);
			mqtt = new MqttClient(Server.MQTT, "peer_" + uid + "_" + System.nanoTime(), new MemoryPersistence());
			mqtt.connect();
			mqtt.subscribe("y" + uid, 1, (topic, m) -> heard.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
		}

		/** A message stored by msg/send.jsp and announced on the other's topic, as MsgSend and Notify do. */
		JSONObject say(String to, String type, String content) throws Exception {
			JSONObject r = new JSONObject(post("msg/send.jsp", "sid", me.sid, "uid2", to, "type", type, "content", content,
					"id", "" + next++, "feed", "", "refer", ""));
			String shown = type.equals("text") ? content : type.equals("voice") ? "[语音]" : "[图片]";
			publish(to, "{'uid':'" + me.uid + "','uid2':'" + to + "','sender':'" + me.uid + "','nick':'" + me.nick + "','head':'"
					+ me.head + "','content':'" + URLEncoder.encode(shown, "UTF-8") + "','type':'msg','act':'msg','data':'com.ralvatia.MsgActivity?uid="
					+ me.uid + "','id':'" + r.getString("i") + "'}");
			return r;
		}

		void publish(String to, String text) throws Exception {
			mqtt.publish("y" + to, text.getBytes(StandardCharsets.UTF_8), 1, false);
		}

		/** The messages the other user sent this one, as msg/get.jsp gives them (newest page). */
		List<JSONObject> from(String uid) throws Exception {
			JSONArray a = new JSONArray(get("msg/get.jsp?sid=" + me.sid + "&uid2=" + uid + "&page=1"));
			List<JSONObject> rows = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("role").equals("in")) rows.add(a.getJSONObject(i));
			return rows;
		}

		boolean heard(String part) {
			for (String h : heard) if (h.contains(part)) return true;
			return false;
		}

		@Override
		public void close() throws Exception {
			mqtt.disconnectForcibly(0, 1);
			mqtt.close();
		}
	}

	static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : Server.API + path).openConnection();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String post(String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) b.append(b.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return Steps.http(path, b.toString());
	}

	/** The stored messages from one user to another (the server's rows, read as the app reads JSON). */
	static List<JSONObject> msgs(String from, String to, Predicate<JSONObject> keep) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : stored(Server.store().msgs)) {
			if (m.optString("uid").equals(from) && m.optString("uid2").equals(to) && keep.test(m)) out.add(m);
		}
		return out;
	}

	static List<JSONObject> stored(List<?> rows) {
		List<JSONObject> out = new ArrayList<>();
		try {
			synchronized (Server.store()) {
				for (Object o : rows) out.add(new JSONObject(o.toString()));
			}
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	static void until(Phone phone, String what, BooleanSupplier done) {
		for (int i = 0; i < 40; i++) {
			if (done.getAsBoolean()) return;
			phone.waitFor(0.5);
		}
		throw new AssertionError(what + "\n" + phone.screen());
	}

	/** Waits until the app of this user hears its MQTT topic. */
	static void connected(Phone phone, String uid) {
		until(phone, "the app connects to the broker", () -> Server.connected(uid));
		phone.waitFor(1);
	}

	/** The peer writes first; the app opens the conversation from its list. */
	static void openFrom(Phone phone, Peer peer, String app, String text) throws Exception {
		phone.tap("消息");
		connected(phone, app);
		peer.say(app, "text", text);
		until(phone, "the conversation is listed", () -> phone.screen().contains(text));
		phone.tap(text);
		phone.waitFor(1);
		assertEquals(MsgActivity.class, phone.top().getClass());
	}

	static void send(Phone phone, String text) {
		phone.type("c_edit", text);
		phone.tapId("msg_send");
	}

	/** The rows the open chat shows. */
	@SuppressWarnings("unchecked")
	static List<JSONObject> rows(Phone phone) {
		Object adapter = ReflectionHelpers.getField(phone.top(), "adapter");
		return (List<JSONObject>) ReflectionHelpers.getField(adapter, "array");
	}

	/** The service chat (auto reply, text and emoji, live both ways, receipts, typing); the list counts, clears and deletes. */
	@Test
	public void serviceChatGoesBothWaysLiveAndTheListCountsClearsAndDeletes() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000001");
		Server.store().user("10001").nick = "Lin's";
		try (Peer service = new Peer("10000"); Peer deng = new Peer("10005")) {
			post("msg/auto.update.jsp", "sid", service.me.sid, "auto_on", "no", "auto_on_text", "", "auto_off", "yes", "auto_off_text", "客服暂时不在，请先留言");
			phone.tap("我的");
			phone.tap("客服");
			connected(phone, "10001");
			assertEquals("10000", MsgActivity.uid2);
			until(phone, "the service's auto reply comes", () -> phone.screen().contains("客服暂时不在，请先留言"));
			assertTrue("an empty box offers no send", phone.screen().contains("＋  @msg_add") && !phone.screen().contains("@msg_send"));
			send(phone, "你好，客服在吗");
			assertTrue("a nickname with an apostrophe still shows the sent row", phone.screen().contains("你好，客服在吗"));
			phone.tapId("emoji_btn");
			phone.type("c_edit", "我想问问怎么充值");
			phone.tap("d_aini");
			phone.tapId("msg_send");
			phone.back();
			until(phone, "the service hears both", () -> service.heard.stream().filter(h -> h.contains("'act':'msg'")).count() == 2);
			List<JSONObject> sent = msgs("10001", "10000", m -> true);
			assertEquals("我想问问怎么充值[d_aini]", sent.get(1).getString("content"));

			service.publish("10001", "{\"uid\":\"10000\",\"uid2\":\"10001\",\"sender\":\"10000\",\"type\":\"msg\",\"id\":\"msg\",\"act\":\"show-inputting\"}");
			until(phone, "the title says the service is typing", () -> phone.screen().contains("正在输入"));
			service.say("10001", "text", "您好，请讲");
			service.say("10001", "text", "在我的页面点充值就可以");
			until(phone, "the answers arrive live", () -> phone.screen().contains("在我的页面点充值就可以"));
			until(phone, "the app tells it has read them", () -> service.heard("'act':'read'"));
			for (JSONObject m : sent) {
				post("msg/read.jsp?uid=10000&uid2=10001&id=" + m.get("i") + "&i=" + m.get("i"), "text2", "");
				service.publish("10001", "{'sender':'10000','uid':'10000','uid2':'10001','type':'msg','act':'read','id':'" + m.get("i") + "'}");
			}
			until(phone, "its own rows show read", () -> rows(phone).stream().filter(r -> r.optString("role").equals("out"))
					.allMatch(r -> r.optString("read").equals("yes")));

			phone.back();
			phone.tap("消息");
			deng.say("10001", "text", "在吗？");
			deng.say("10001", "text", "谢谢你昨天的开导");
			until(phone, "the list counts the unread", () -> phone.screen().contains("谢谢你昨天的开导\n2\n"));
			phone.tap("谢谢你昨天的开导");
			phone.waitFor(2);
			assertTrue(phone.screen().contains("在吗？"));
			assertTrue(msgs("10005", "10001", m -> m.optString("read").equals("no")).isEmpty());
			phone.back();
			phone.waitFor(1);
			String list = phone.screen();
			assertTrue(list, list.contains("谢谢你昨天的开导\n") && !list.contains("谢谢你昨天的开导\n2\n"));
			phone.hold("在我的页面点充值就可以", 0.6);
			phone.tap("删除该聊天");
			phone.tap("我的");
			phone.tap("消息");
			phone.waitFor(2);
			list = phone.screen();
			assertFalse(list, list.contains("在我的页面点充值就可以"));
			assertTrue(list, list.contains("一盏灯"));
			assertFalse(get("letter/letters.jsp?sid=" + Server.store().user("10001").sid + "&page=1").contains("\"10000\""));
		}
	}

	/** Puts a WAV into the chat bucket as the app's OSS client does, signed by oss/sig.jsp. */
	static void putVoice(String key, int seconds) throws Exception {
		byte[] wav = new byte[44 + seconds * 32000];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(wav.length - 44);
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = f.format(new Date());
		String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(wav), Base64.NO_WRAP);
		String sig = new JSONObject(get("oss/sig.jsp?content=" + URLEncoder.encode("PUT\n" + md5 + "\napplication/octet-stream\n" + date + "\n/msg/" + key, "UTF-8")))
				.getString("signature");
		HttpURLConnection c = (HttpURLConnection) new URL(Server.HOST + "oss/msg/" + key).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		c.setRequestProperty("Content-MD5", md5);
		c.setRequestProperty("Date", date);
		c.setRequestProperty("Authorization", sig);
		try (OutputStream out = c.getOutputStream()) {
			out.write(wav);
		}
		assertEquals(200, c.getResponseCode());
	}

	/** Hold to record a voice and send it; the peer's voice plays; pictures from the album and the camera. */
	@Test
	public void voicesAndPicturesAreUploadedSentAndPlayedOrShown() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000002");
		try (Peer xiaoman = new Peer("10003")) {
			openFrom(phone, xiaoman, "10002", "能发段语音吗");
			phone.tapId("voice_btn");
			phone.hold("按住 说话", 1);
			phone.hold("按住录音", 1);
			String shortOne = phone.screen();
			assertTrue(shortOne, shortOne.contains("toast: 说话声音太短"));
			phone.hold("按住录音", 3);
			until(phone, "the voice is sent", () -> !msgs("10002", "10003", m -> m.optString("type").equals("voice")).isEmpty());
			String content = msgs("10002", "10003", m -> m.optString("type").equals("voice")).get(0).getString("content");
			assertTrue(content, content.matches("10002-[0-9]+-[2-4]\\.wav\\?[2-4]"));
			byte[] wav = Server.store().file("oss/msg/" + content.substring(0, content.indexOf('?')));
			assertTrue(wav.length > 44 + 32000 && new String(wav, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF"));
			until(phone, "the peer hears of it", () -> xiaoman.heard("%5B%E8%AF%AD%E9%9F%B3%5D"));

			putVoice("10003-1-2.wav", 2);
			xiaoman.say("10002", "voice", "10003-1-2.wav?2");
			until(phone, "the peer's voice arrives", () -> phone.screen().contains("2''"));
			phone.tap(phone.screen().split("2''", -1).length > 2 ? "2''#2" : "2''"); // the peer's, below mine
			until(phone, "listening to it marks it read", () -> msgs("10003", "10002", m -> m.optString("read").equals("yes")
					&& m.optString("type").equals("voice")).size() == 1);
			assertTrue(Speaker.played.toString(), Speaker.played.stream().anyMatch(p -> p.startsWith(Server.HOST + "oss/msg/10003-1-2.wav")));
			phone.waitFor(2);
			phone.hold("2''", 0.6);
			phone.tap("转文字");
			until(phone, "speech to text is not available", () -> phone.screen().contains("toast: 转换失败"));

			phone.tapId("voice_btn");
			phone.tap("＋");
			phone.tap("图片");
			phone.tapId("photo#1");
			phone.tapId("photo#2");
			phone.tapId("title_submit");
			until(phone, "both pictures are sent", () -> msgs("10002", "10003", m -> m.optString("type").equals("image")).size() == 2);
			phone.tap("＋");
			phone.tap("拍照");
			until(phone, "the photo is sent", () -> msgs("10002", "10003", m -> m.optString("type").equals("image")).size() == 3);
			int images = 0;
			for (JSONObject r : xiaoman.from("10002")) {
				if (!r.getString("type").equals("image")) continue;
				images++;
				String url = java.net.URLDecoder.decode(r.getString("content"), "UTF-8");
				HttpURLConnection c = (HttpURLConnection) new URL(url.substring(0, url.indexOf('?'))).openConnection();
				assertEquals(url, "image/jpeg", c.getContentType());
			}
			assertEquals(3, images);
			assertEquals(3, rows(phone).stream().filter(r -> r.optString("type").equals("image")).count());
		}
	}

	/** The long-press actions on chat rows. */
	@Test
	public void messageActionsRecallQuoteCopyReportResendAndDeleteSeveral() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000004");
		try (Peer deng = new Peer("10005")) {
			openFrom(phone, deng, "10004", "今晚有空吗");
			send(phone, "第一句");
			send(phone, "第二句");
			send(phone, "发错了");
			until(phone, "all three are sent", () -> msgs("10004", "10005", m -> true).size() == 3);

			phone.hold("发错了", 0.6);
			phone.tap("撤回");
			until(phone, "the peer is told of the recall", () -> deng.heard("'act':'back'"));
			assertFalse(phone.screen().contains("发错了"));
			assertEquals(2, msgs("10004", "10005", m -> m.optString("state").equals("ok")).size());

			phone.hold("第二句", 0.6);
			phone.tap("引用");
			send(phone, "回复上面这句");
			until(phone, "the quote is sent", () -> msgs("10004", "10005", m -> m.optString("content").equals("回复上面这句")).size() == 1);
			assertTrue(msgs("10004", "10005", m -> m.optString("content").equals("回复上面这句")).get(0).getString("refer").contains("第二句"));

			phone.hold("第一句", 0.6);
			phone.tap("复制");
			ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("第一句", clip.getPrimaryClip().getItemAt(0).getText().toString());

			phone.hold("今晚有空吗", 0.6);
			phone.tap("举报");
			until(phone, "the report is kept", () -> stored(Server.store().reports).stream().anyMatch(r -> r.optString("uid").equals("10005")
					&& r.optString("remark").contains("今晚有空吗")));

			phone.hold("第一句", 0.6);
			phone.tap("多选");
			phone.tap("第二句#1");
			phone.tap("第一句");
			phone.tap("删除");
			phone.tap("确定");
			until(phone, "both are deleted", () -> msgs("10004", "10005", m -> m.optString("state").equals("del")).size() == 2);
			assertFalse(phone.screen().contains("第一句"));

			phone.hold("回复上面这句", 0.6);
			phone.tap("重发");
			until(phone, "the copy is sent", () -> msgs("10004", "10005", m -> m.optString("content").equals("回复上面这句")).size() == 2);
		}
	}

	/** No balance sends the user to pay; a minute bought waits for the angel, runs, counts down and ends billed. */
	@Test
	public void paidChatAsksToPayWithoutBalanceThenCountsDownAndEndsBilled() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		Store.User user = Server.store().user("10000"), angel = Server.store().user("10003");
		double income = angel.income;
		try (Peer xiaoman = new Peer("10003")) {
			openFrom(phone, xiaoman, "10000", "你好，我是小满");
			until(phone, "the chat is a paid one", () -> phone.screen().contains("计费对话 1元/分钟"));
			send(phone, "想找你聊聊");
			phone.tap("开始付费倾诉");
			assertTrue(phone.screen().contains("余额不足一分钟，请先充值"));
			phone.tap("充值");
			assertEquals(PayActivity.class, phone.top().getClass());
			phone.back();
			assertTrue(msgs("10000", "10003", m -> true).isEmpty());

			user.balance = 1; // one minute with 小满: the payment stand-ins answer unpaid, so the test gives the balance
			phone.tapId("msg_send");
			phone.tap("开始付费倾诉");
			until(phone, "the message goes out and waits for the angel", () -> msgs("10000", "10003", m -> true).size() == 1
					&& phone.screen().contains("等待对方回复"));
			phone.waitFor(1.5); // the angel takes a moment: the app takes a new chat state at most once a second (MsgTime.add)
			assertTrue(get("msg/reply.jsp?uid=10003&uid2=10000&act=send").contains("\"state\":\"start\""));
			xiaoman.say("10000", "text", "好的，我们开始吧"); // the angel's reply starts the clock, then arrives
			until(phone, "the chat runs with its end button and the low balance note", () -> {
				String sc = phone.screen();
				return sc.contains("结束") && sc.contains("余额不足");
			});
			Object chat = null;
			synchronized (Server.store()) {
				for (Object c : Server.store().chats) if (c.toString().contains("\"uid\":\"10000\"") && c.toString().contains("chatting")) chat = c;
			}
			assertNotNull(chat);
			phone.waitFor(45); // most of the minute the balance buys; the app counts it down itself
			Object running = chat;
			until(phone, "the minute runs out and the app hangs up", () -> running.toString().contains("\"state\":\"end\""));
			assertEquals(0, user.balance, 0.001);
			assertEquals(income + 1, angel.income, 0.001);
			until(phone, "both chats get the end and the bill", () -> phone.screen().matches("(?s).*对话结束 (00:5[5-9]|01:00).*")
					&& phone.screen().matches("(?s).*时长 (00:5[5-9]|01:00)，支付 1元.*"));
		}
	}

	/** Quick phrases; searching the history; the text size; clearing the history. */
	@Test
	public void phrasesSearchTextSizeAndClearingTheHistory() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000005");
		try (Peer lin = new Peer("10001")) {
			openFrom(phone, lin, "10005", "周三下午可以吗");
			phone.tap("＋");
			phone.tap("常用语");
			for (String p : new String[] {"你好，我在的", "周三下午见", "你好，我在的"}) {
				phone.tap("管理常用语");
				phone.type("content", p);
				phone.tap("保存");
			}
			assertTrue(phone.screen().contains("toast: 该常用语已经添加过了"));
			phone.back();
			phone.tap("周三下午见");
			until(phone, "the phrase is sent", () -> msgs("10005", "10001", m -> m.optString("content").equals("周三下午见")).size() == 1);
			phone.tap("＋");
			phone.tap("常用语");
			phone.tapId("del#1");
			phone.tap("确定");
			String left = get("msg/phrase.info.jsp?sid=" + Server.store().user("10005").sid + "&page=1");
			assertTrue(left, left.contains("%E5%91%A8%E4%B8%89") && !left.contains("%E4%BD%A0%E5%A5%BD"));
			phone.tap("关闭");

			phone.tap("更多");
			phone.tap("查找聊天记录");
			phone.tap("搜索");
			assertTrue(phone.screen().contains("toast: 请输入搜索内容"));
			phone.type("c_key", "周三");
			phone.tap("今天");
			phone.tap("搜索");
			until(phone, "both sides' messages are found", () -> {
				String sc = phone.screen();
				return sc.contains("周三下午可以吗") && sc.contains("周三下午见");
			});
			phone.tap("周三下午可以吗");
			phone.waitFor(2);
			assertEquals("search", ReflectionHelpers.getField(ReflectionHelpers.getField(phone.top(), "listview"), "mode"));
			assertTrue(phone.screen().contains("周三下午可以吗  @content"));
			phone.back();
			phone.back();

			phone.tap("更多");
			phone.tap("字体大小");
			phone.tap("大");
			phone.back();
			assertTrue(get("letter/new.jsp?uid=10005").contains("\"text_size\":\"20.0\""));
			TextView row = null;
			android.view.ViewGroup list = phone.top().findViewById(R.id.listview);
			for (int i = 0; i < list.getChildCount() && row == null; i++) row = list.getChildAt(i).findViewById(R.id.content);
			assertEquals(20f, row.getTextSize() / row.getResources().getDisplayMetrics().scaledDensity, 0.01);

			phone.tap("更多");
			phone.tap("清空聊天记录");
			phone.tap("确定");
			phone.waitFor(1);
			assertFalse(phone.screen().contains("周三下午可以吗"));
			assertEquals("[]", get("msg/get.jsp?sid=" + Server.store().user("10005").sid + "&uid2=10001&page=1"));
			String kept = get("msg/get.jsp?sid=" + lin.me.sid + "&uid2=10005&page=1");
			assertTrue(kept, kept.contains("%E5%91%A8%E4%B8%89%E4%B8%8B%E5%8D%88%E8%A7%81"));
		}
	}

	/** A message, a visit or a talk event shows a banner, in the background a notification (one without an avatar too), each opening its screen; the choices decide. */
	@Test
	public void notificationChoicesDecideTheBannerAndNotificationsOpenTheirScreens() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000004");
		try (Peer shan = new Peer("10002")) {
			connected(phone, "10004");
			shan.say("10004", "text", "晚上好");
			until(phone, "the banner shows the message", () -> phone.screen().contains("晚上好"));
			phone.tap("晚上好");
			phone.waitFor(2);
			assertEquals(MsgActivity.class, phone.top().getClass());
			assertEquals("10002", MsgActivity.uid2);
			phone.back();

			assertTrue(get("user/visit.jsp?uid=10004&myuid=10002").contains("\"notify\":\"yes\""));
			shan.publish("10004", "{'uid':'10002','uid2':'10004','sender':'10002','nick':'山木','head':'','content':'%E6%AD%A3%E5%9C%A8%E8%AE%BF%E9%97%AE',"
					+ "'type':'msg','act':'visit','data':'com.ralvatia.MsgActivity?uid=10002','id':'v" + System.nanoTime() + "'}");
			until(phone, "the visit shows", () -> phone.screen().contains("正在访问"));
			shan.publish("10004", "{'uid':'10002','sender':'10002','nick':'山木','head':'','content':'%E5%9B%9E%E7%AD%94%E4%BA%86%E4%BD%A0%E7%9A%84%E9%97%AE%E9%A2%98',"
					+ "'type':'msg','act':'talk','talk_id':'1','data':'com.jalvinor.qingsu.TalkActivity?talk_id=1','id':'t" + System.nanoTime() + "'}");
			until(phone, "the talk event shows", () -> phone.screen().contains("回答了你的问题"));

			phone.tap("我的");
			phone.tap("消息提醒");
			phone.tapId("track#2");
			phone.back();
			assertTrue(get("letter/new.jsp?uid=10004").contains("\"notify_banner\":\"no\""));
			shan.say("10004", "text", "横幅关了吗");
			until(phone, "the message arrives", () -> !msgs("10002", "10004", m -> m.optString("content").equals("横幅关了吗")).isEmpty());
			phone.waitFor(2);
			assertFalse("no banner now", phone.screen().contains("横幅关了吗"));
			phone.tap("消息提醒");
			phone.tapId("track#2");
			phone.back();
			phone.tap("系统设置");
			phone.tap("定向推送");
			phone.tapId("track");
			assertTrue(phone.screen().contains("开启定向推送"));
			phone.back();
			phone.back();

			phone.back();
			phone.back();
			assertEquals(null, phone.top());
			shan.say("10004", "text", "你在吗");
			until(phone, "the system notification shows", () -> phone.notification("你在吗") != null);
			phone.tap("你在吗");
			phone.waitFor(2);
			assertEquals(MsgActivity.class, phone.top().getClass());
			assertTrue(phone.screen().contains("你在吗  @content"));

			while (phone.top() != null) phone.back();
			shan.publish("10004", "{'uid':'10002','uid2':'10004','sender':'10002','nick':'山木','head':'','content':'%E6%B2%A1%E6%9C%89%E5%A4%B4%E5%83%8F',"
					+ "'type':'msg','act':'msg','data':'com.ralvatia.MsgActivity?uid=10002','id':'h" + System.nanoTime() + "'}");
			until(phone, "a notification shows without an avatar", () -> phone.notification("没有头像") != null);
		}
	}
}
