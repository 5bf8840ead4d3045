package com.jalvinor.qingsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalvinor.qingsu.Steps.http;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.net.Uri;

import com.player.YunPlayer;

import phone.Phone;
import phone.Runner;
import server.Server;

/**
 * The talk area: asking, browsing, listening, a talk and its answers, answering by voice,
 * managing answers, notices, my lists, the blocklist, the editors' tools and the dubbing contest.
 * The other side (an asker or an answerer) plays over HTTP as its app would.
 */
@RunWith(Runner.class)
public class TalkTest {

	@Test
	public void askingAFreeQuestionPostsItAndAPaidOneWithoutBalanceGoesToPay() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		phone.tap("问答");
		phone.tapId("btn_add");
		phone.tapId("c_submit");
		assertTrue(phone.screen().contains("请填写标题"));
		phone.type("c_title", "睡不着怎么办49");
		phone.type("c_content", "最近总是失眠，想听听建议。");
		phone.tapId("c_submit");
		see(phone, "职场");
		phone.tap("职场");
		phone.tap("提问");
		phone.tap("确定");
		assertTrue(see(phone, "发布成功").contains("发布成功"));
		JSONObject t = talk("睡不着怎么办49");
		assertEquals("work", t.optString("type"));
		assertEquals(0, t.optInt("price"));

		phone.tapId("btn_add");
		String draft = phone.screen();
		assertFalse(draft, draft.contains("睡不着怎么办49"));
		phone.type("c_title", "要不要换工作49");
		phone.type("c_content", "请邀请的老师帮忙看看。");
		phone.tapId("c_submit");
		see(phone, "职场");
		phone.tap("职场");
		phone.tap("10元");
		phone.tapId("add_nick");
		see(phone, "南山");
		phone.tap("选择");
		phone.tapId("title_button");
		assertTrue(phone.screen().contains("×"));
		phone.tap("提问");
		phone.tap("确定");
		assertTrue(see(phone, "余额不足").contains("余额不足，悬赏需要10元"));
		phone.tap("去充值");
		assertEquals(PayActivity.class, phone.top().getClass());
		assertNull(talk("要不要换工作49"));
		assertEquals(0, Server.store().user("10000").balance, 0);
	}

	@Test
	public void theDrawerFiltersQuestionsByCategoryAndARowOpensTheTalk() throws Exception {
		ask("10002", "职场压力50", "work");
		ask("10002", "家里吵架50", "family");
		Phone phone = Steps.start();
		phone.tap("问答");
		String all = see(phone, "家里吵架50");
		assertTrue(all, all.contains("职场压力50") && all.contains("家里吵架50"));
		phone.tapId("menu");
		phone.tap("婚姻家庭");
		phone.waitFor(1);
		String list = phone.screen();
		assertTrue(list, list.contains("家里吵架50") && !list.contains("职场压力50"));
		phone.tap("家里吵架50");
		phone.waitFor(1);
		assertEquals(TalkActivity.class, phone.top().getClass());
		assertTrue(phone.screen().contains("山木"));
	}

	@Test
	public void aVoiceAnswerPlaysTheFileTheServerServes() throws Exception {
		String id = ask("10000", "听听回答51", "grow");
		String key = "10003-" + System.currentTimeMillis() + ".wav";
		put("answer", key, wav(2));
		assertTrue(answer("10003", id, "慢慢来。", key).contains("time"));
		String url = one(Server.store().answers, "talk_id", id).getString("voice");
		assertEquals(Server.VOICE + "answer/" + key, url);

		Phone phone = Steps.start();
		phone.tap("问答");
		phone.tap("最新回答");
		assertTrue(see(phone, "慢慢来。").contains("慢慢来。"));
		phone.tap("2″");
		phone.waitFor(1);
		YunPlayer player = YunPlayer.getInstance(phone.top());
		assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	@Test
	public void theAskerSeesAnswersLikesViewersAndPausesAndDeletesTheTalk() throws Exception {
		String id = ask("10000", "我的问题52", "love");
		answer("10001", id, "先照顾好自己。", "");
		answer("10002", id, "试着说出来。", "");
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		category(phone, "情感", "我的问题52");
		phone.tap("我的问题52");
		String talk = see(phone, "2个回答");
		assertTrue(talk, talk.contains("先照顾好自己。") || talk.contains("试着说出来。"));
		phone.tapId("like_div");
		phone.waitFor(1);
		assertTrue(talk(id).getJSONArray("likes").toString().contains("10000"));
		phone.waitFor(1);
		phone.tapId("view_num");
		assertTrue(phone.screen().contains("客服"));
		phone.back();
		phone.tapId("btn_pause");
		phone.tap("确定");
		phone.waitFor(1);
		assertEquals("pause", talk(id).getString("state"));
		phone.tapId("btn_del");
		phone.tap("确定");
		phone.waitFor(1);
		assertEquals("del", talk(id).getString("state"));
		assertTrue(!(phone.top() instanceof TalkActivity));
	}

	@Test
	public void anAnswerIsRecordedUploadedAndSubmittedWithTextAndAPicture() throws Exception {
		String id = ask("10000", "语音回答53", "study");
		Phone phone = Steps.signIn(Steps.start(), "13800000004");
		String list = category(phone, "学业", "语音回答53");
		assertTrue(list, list.contains("语音回答53"));
		phone.tap("语音回答53");
		see(phone, "我来回答");
		phone.tap("我来回答");
		phone.tap("同意");
		phone.tapId("btn_start");
		phone.waitFor(2);
		phone.tapId("btn_stop");
		assertTrue(phone.screen().contains("录音时间太短"));
		phone.tapId("btn_start");
		phone.waitFor(6);
		phone.tapId("btn_stop");
		phone.waitFor(3);
		phone.tap("提交");
		assertTrue(phone.screen().contains("回答内容不能空"));
		phone.type("c_content", "考试前别熬夜。");
		phone.tapId("btn_img");
		phone.tapId("photo");
		phone.tapId("btn_crop", 3);
		phone.tap("提交");
		phone.waitFor(2);
		assertEquals(AnswerResultActivity.class, phone.top().getClass());
		assertTrue(phone.screen().contains("回答成功"));
		JSONObject a = one(Server.store().answers, "talk_id", id);
		assertEquals("考试前别熬夜。", a.getString("content"));
		assertTrue(a.getInt("second") >= 3);
		assertTrue(a.getString("pic"), a.getString("pic").startsWith("talk/10004/") && get(Server.IMG + a.getString("pic")).length > 0);
		byte[] served = get(a.getString("voice"));
		assertTrue(served.length > 44 * 100 && new String(served, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF"));
	}

	@Test
	public void answersArePraisedAndRatedByTheAskerAndReadOrDeletedByTheAnswerer() throws Exception {
		String mine = ask("10000", "评分54", "grow");
		answer("10001", mine, "回答评分54", "");
		String theirs = ask("10001", "管理回答54", "grow");
		answer("10000", theirs, "我的回答54", "");
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		category(phone, "心理成长", "评分54");
		phone.tap("评分54");
		see(phone, "回答评分54");
		phone.tap("赞");
		phone.waitFor(1);
		JSONObject a = one(Server.store().answers, "talk_id", mine);
		assertEquals("[\"10000\"]", a.getJSONArray("praise").toString());
		phone.tap("1人赞过");
		assertTrue(phone.screen().contains("赞列表"));
		phone.back();
		phone.tap("评分");
		see(phone, "满意");
		phone.tap("满意");
		phone.type("remark", "很有帮助");
		phone.tap("提交评价");
		phone.waitFor(1);
		a = one(Server.store().answers, "talk_id", mine);
		assertEquals("4", a.getString("score"));
		assertEquals("很有帮助", a.getString("remark"));
		assertTrue(http("talk/news.jsp?uid=10001", null).contains(URLEncoder.encode("给你的回答评了4分", "UTF-8")));
		assertTrue(http("comment/add.talk.jsp?uid=10002&uid2=10001&talk_id=" + mine + "&answer_id=" + a.getString("id"), "score=1").contains("\"code\":\"fail\""));

		phone.back();
		phone.tap("管理回答54");
		see(phone, "我的回答54");
		phone.hold("我的回答54");
		phone.tap("查看文字");
		assertTrue(see(phone, "我的回答54").contains("我的回答54"));
		phone.tap("私信");
		assertTrue(phone.screen().contains("不能跟自己私聊"));
		phone.tapId("del");
		phone.tap("确定");
		phone.waitFor(1);
		assertNull(one(Server.store().answers, "talk_id", theirs));
		assertTrue(phone.screen().contains("0个回答"));
	}

	@Test
	public void aNewAnswerOrAnInvitationIsPushedAndTheAnswerIsMarkedRead() throws Exception {
		String id = ask("10004", "通知55", "grow");
		Phone phone = Steps.signIn(Steps.start(), "13800000004");
		MessagingTest.connected(phone, "10004");
		answer("10002", id, "回答通知55", "");
		see(phone, "回答了你的问题：通知55");
		assertTrue(one(Server.store().news, "talk_id", id).getBoolean("notified"));
		phone.tap("山木 回答了你的问题：通知55"); // the banner, pushed while no tab changed
		phone.waitFor(1);
		assertEquals(TalkNewsActivity.class, phone.top().getClass());
		phone.back();
		http("talk/add.jsp", "uid=10000&title=" + enc("邀请55") + "&content=&type=grow&second=86400&price=0&num=0&anon=no&url=&uids=10004&version_code=1");
		assertTrue(see(phone, "邀请你回答：邀请55").contains("邀请你回答：邀请55"));
		phone.tap("消息");
		phone.tap("问答互动");
		see(phone, "通知55");
		assertEquals(TalkNewsActivity.class, phone.top().getClass());
		assertTrue(phone.screen().contains("山木 回答了你的问题：通知55"));
		phone.tap("山木 回答了你的问题：通知55");
		phone.waitFor(1);
		assertEquals(TalkActivity.class, phone.top().getClass());
		assertTrue(phone.screen().contains("回答通知55"));
		assertEquals("read", one(Server.store().news, "talk_id", id).getString("state"));
	}

	@Test
	public void myQuestionsMyAnswersAndFavouritesList() throws Exception {
		String mine = ask("10003", "我问的56", "love");
		String other = ask("10000", "别人问的56", "love");
		answer("10003", other, "我答的56", "");
		http("talk/like.act.jsp?id=" + other + "&uid=10003&act=add", null);
		Phone phone = Steps.signIn(Steps.start(), "13800000003");
		phone.tap("我的");
		phone.tapId("home_ask");
		String asks = see(phone, "我问的56");
		assertTrue(asks, asks.contains("我的提问") && asks.contains("我问的56") && !asks.contains("别人问的56"));
		phone.back();
		phone.tapId("home_answer");
		assertTrue(see(phone, "我答的56").contains("我答的56"));
		phone.back();
		phone.tap("问答");
		phone.tapId("menu");
		phone.tap("我的收藏");
		String likes = see(phone, "别人问的56");
		assertTrue(likes, likes.contains("别人问的56") && !likes.contains("我问的56"));
		assertNotNull(mine);
	}

	@Test
	public void aBlockedUserIsRefusedUntilTakenOffTheTalkBlocklist() throws Exception {
		String id = ask("10004", "黑名单57", "work");
		synchronized (Server.store()) {
			Server.store().blacks.add("10004>10001"); // put there by the profile's 拉黑
		}
		assertEquals("你已被提问者屏蔽，不能回答", answer("10001", id, "想回答", ""));
		Phone phone = Steps.signIn(Steps.start(), "13800000004");
		// No screen opens the list: it is reached, as every activity is, by RedirectActivity's link
		phone.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("yunqingsu://com.jalvinor.qingsu.TalkBlackActivity")));
		assertTrue(see(phone, "林间晚风").contains("林间晚风"));
		phone.tapId("btn_del");
		phone.tap("确定");
		phone.waitFor(1);
		assertFalse(Server.store().blacks.contains("10004>10001"));
		assertTrue(answer("10001", id, "想回答", "").contains("time"));
	}

	@Test
	public void anEditorConvertsSetsAndRewritesATalk() throws Exception {
		String id = ask("10000", "编辑58", "family");
		answer("10001", id, "回答编辑58", "");
		Phone phone = Steps.signIn(Steps.start(), "13800001000");
		category(phone, "婚姻家庭", "编辑58");
		phone.tap("编辑58");
		see(phone, "回答编辑58");
		phone.hold("编辑58的详情");
		phone.tap("文章转换");
		assertTrue(see(phone, "回答编辑58").contains("回答编辑58"));
		phone.tapId("title_button");
		assertTrue(phone.screen().contains("发布成功"));
		see(phone, "问题详情");
		phone.hold("编辑58的详情");
		phone.tap("Web");
		see(phone, "新标题");
		phone.type("c_title2", "全新说法");
		phone.type("c_content2", "完全不同的另一段描述");
		phone.tapId("title_button");
		phone.waitFor(1);
		assertEquals("全新说法", talk(id).getString("web_title"));
		phone.back();
		phone.hold("编辑58的详情");
		phone.tap("Set");
		phone.tapId("btn1");
		assertTrue(talk(id).getBoolean("hidden"));
		assertFalse(http("talk/list.jsp?type=0", null).contains("\"id\":\"" + id + "\""));
		phone.back();
		phone.hold("编辑58的详情");
		phone.tap("配图");
		phone.tap("编");
		phone.tap("辑");
		phone.tapId("title_button");
		phone.waitFor(1);
		String pics = phone.screen();
		assertTrue(pics, pics.contains("pic/list.jsp?word=") && pics.contains("没有找到图片"));
		phone.type("c_word", "家庭");
		phone.tapId("btn_start");
		phone.tap("一家人的晚餐");
		phone.tapId("btn_crop", 3);
		assertTrue(talk(id).getString("pic"), talk(id).getString("pic").startsWith("talk/"));
	}

	@Test
	public void aDubIsRecordedSubmittedListedAndDeleted() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000002");
		phone.tap("我的");
		phone.tapId("home_dub");
		String dubs = see(phone, "早安问候");
		assertTrue(dubs, dubs.contains("晚安电台") && dubs.contains("早安问候"));
		phone.tap("去录制");
		phone.tapId("btn_start");
		phone.waitFor(6);
		phone.tapId("btn_stop");
		phone.tapId("btn_submit");
		phone.waitFor(2);
		assertTrue(phone.screen().contains("提交成功，等待审核"));
		phone.tap("确定");
		phone.waitFor(1);
		assertTrue(phone.screen().contains("审核中"));
		String list = http("dub/list.jsp?uid=10002&id=null", null);
		assertTrue(list, list.contains("\"reply\":\"true\""));
		phone.tap("删除");
		phone.tap("删除");
		phone.waitFor(1);
		assertFalse(http("dub/list.jsp?uid=10002&id=null", null).contains("\"reply\":\"true\""));
	}

	// ---- the rules answering rests on ----

	@Test
	public void answersAreRefusedOnOwnPausedOrAnsweredTalksAndWithoutContent() throws Exception {
		String id = ask("10000", "规则", "work");
		assertEquals("不能回答自己的问题", answer("10000", id, "自问自答", ""));
		assertEquals("回答内容不能空", answer("10001", id, " ", ""));
		assertEquals("语音没有上传成功，请重新录制", answer("10001", id, "有语音", "10001-none.wav"));
		assertTrue(answer("10001", id, "第一次", "").contains("time"));
		assertEquals("你已经回答过这个问题", answer("10001", id, "第二次", ""));
		http("talk/act.jsp?uid=10000&id=" + id + "&act=pause", null);
		assertEquals("问题已暂停，不能回答", answer("10002", id, "暂停了", ""));
		assertTrue(http("talk/act.jsp?uid=10001&id=" + id + "&act=del", null).contains("只有提问者可以操作"));
	}

	/** Lets time pass until the screen shows the text (at most 8 s), and returns the screen. */
	static String see(Phone phone, String text) {
		String screen = phone.screen();
		for (int i = 0; i < 16 && !screen.contains(text); i++) {
			phone.waitFor(0.5);
			screen = phone.screen();
		}
		return screen;
	}

	/** Opens the talk tab on one category (a short list: the whole list may show its end). */
	static String category(Phone phone, String name, String text) {
		phone.tap("问答");
		phone.tapId("menu");
		phone.tap(name);
		return see(phone, text);
	}

	// ---- the other side, over HTTP ----

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Posts a free question as uid and returns its id. */
	static String ask(String uid, String title, String type) throws Exception {
		http("talk/add.jsp", "uid=" + uid + "&title=" + enc(title) + "&content=" + enc(title + "的详情") + "&type=" + type
				+ "&second=86400&price=0&num=0&anon=no&url=&uids=&version_code=1");
		return talk(title).getString("id");
	}

	static String answer(String uid, String talkId, String text, String voice) throws Exception {
		return http("talk/answer.add.jsp", "sid=" + Server.store().user(uid).sid + "&talk_id=" + talkId + "&content=" + enc(text)
				+ "&voice=" + voice + "&second=2&voice_db=20,30&mode=public&task_id=&version_code=1");
	}

	/** Puts a file into OSS as the app's client does: signed by oss/sig.jsp. */
	static void put(String bucket, String key, byte[] data) throws Exception {
		String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = f.format(new Date());
		String type = "application/octet-stream";
		String sig = new JSONObject(http("oss/sig.jsp?content=" + enc("PUT\n" + md5 + "\n" + type + "\n" + date + "\n/" + bucket + "/" + key), null)).getString("signature");
		HttpURLConnection c = (HttpURLConnection) new URL(Server.HOST + "oss/" + bucket + "/" + key).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		c.setRequestProperty("Content-MD5", md5);
		c.setRequestProperty("Date", date);
		c.setRequestProperty("Authorization", sig);
		try (OutputStream o = c.getOutputStream()) {
			o.write(data);
		}
		assertEquals(200, c.getResponseCode());
	}

	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A WAV of a tone: 16 kHz mono 16-bit. */
	static byte[] wav(int seconds) throws Exception {
		int n = 16000 * seconds;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
		b.write(h.array());
		for (int i = 0; i < n; i++) {
			short s = (short) (3000 * Math.sin(2 * Math.PI * 220 * i / 16000));
			b.write(s & 0xff);
			b.write(s >> 8 & 0xff);
		}
		return b.toByteArray();
	}

	/** The server's rows, read as the app's JSON (the server keeps its own JSON classes). */
	static JSONObject talk(String titleOrId) throws Exception {
		for (JSONObject t : rows(Server.store().talks)) {
			if (t.optString("title").equals(titleOrId) || t.optString("id").equals(titleOrId)) return t;
		}
		return null;
	}

	static JSONObject one(List<?> list, String key, String value) throws Exception {
		for (JSONObject o : rows(list)) if (o.optString(key).equals(value)) return o;
		return null;
	}

	static List<JSONObject> rows(List<?> list) throws Exception {
		List<JSONObject> out = new java.util.ArrayList<>();
		synchronized (Server.store()) {
			for (Object o : list) out.add(new JSONObject(o.toString()));
		}
		return out;
	}

}
