package com.jalvinor.qingsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import com.ralvatia.VoicePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import phone.Phone;
import phone.Runner;
import server.Server;
import server.Store;

/** The home tab and my own profile, privacy, invites, my reviews, settings and logs. */
@RunWith(Runner.class)
public class HomeTest {
	static final OkHttpClient http = new OkHttpClient();
	static final Random random = new Random();

	/** GET (form == null) or POST a form (key, value, ...) to the server's API, as an app would. */
	static String call(String path, String... form) {
		try {
			Request.Builder b = new Request.Builder().url(Server.API + path);
			if (form.length > 0) {
				FormBody.Builder f = new FormBody.Builder();
				for (int i = 0; i + 1 < form.length; i += 2) f.add(form[i], form[i + 1]);
				b.post(f.build());
			}
			return http.newCall(b.build()).execute().body().string();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new account made by another phone's SMS sign-in; returns {uid, sid, phone}. */
	static String[] account() throws Exception {
		Server.start();
		String phone = "139" + (10000000 + random.nextInt(89999999));
		call("code/sms.jsp?phone=" + phone);
		JSONObject o = new JSONObject(call("login/login.code.jsp", "code", Server.smsCode(phone), "phone", phone));
		return new String[] {o.getString("uid"), o.getString("sid"), phone};
	}

	/**
	 * A fresh phone signed in with the account as Steps.start and Steps.signIn do it, with pauses
	 * only as long as the screens take; the home tab shows the account.
	 */
	static Phone signedIn(String[] account) {
		Phone phone = new Phone();
		phone.tap("同意", 0.3);
		until(phone, "我的");
		phone.tap("我的", 0.3);
		phone.tap("未登录，点击登录", 0.3);
		until(phone, "获取验证码");
		phone.type("c_phone", account[2]);
		phone.tapId("c_agree", 0.2);
		phone.tap("获取验证码", 0.3);
		for (int i = 0; i < 20 && Server.smsCode(account[2]) == null; i++) phone.waitFor(0.2);
		String code = Server.smsCode(account[2]);
		for (int i = 0; i < 4; i++) phone.type("c_code_" + (i + 1), code.substring(i, i + 1));
		return home(phone, account);
	}

	static void until(Phone phone, String text) {
		for (int i = 0; i < 40 && !phone.screen().contains(text); i++) phone.waitFor(0.25);
	}

	static Phone home(Phone phone, String[] account) {
		for (int i = 0; i < 30 && !(phone.top() instanceof MainPage && phone.screen().contains("ID:" + account[0])); i++) {
			phone.waitFor(0.5);
		}
		return phone;
	}

	/** The server's rows whose key has the value, read as this side's JSON (the server has its own JSON classes). */
	static List<JSONObject> rows(List<?> list, String key, String value) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		synchronized (Server.store()) {
			for (Object o : list) {
				JSONObject row = new JSONObject(o.toString());
				if (row.optString(key).equals(value)) out.add(row);
			}
		}
		return out;
	}

	static Store.User user(String uid) {
		return Server.store().user(uid);
	}

	/** A person taps the row of a list that shows the text. */
	static void tapRow(Phone phone, String text, String id) {
		ListView list = phone.top().findViewById(R.id.listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text(row).contains(text)) {
				row.findViewById(phone.top().getResources().getIdentifier(id, "id", phone.top().getPackageName())).performClick();
				phone.waitFor(1);
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static String text(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof android.widget.TextView) b.append(((android.widget.TextView) v).getText()).append(' ');
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(text(((android.view.ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	@Test
	public void dashboardShowsWhatTheServerHolds() throws Exception {
		Phone phone = Steps.start();
		phone.tap("我的");
		String out = phone.screen();
		assertTrue(out, out.contains("未登录，点击登录") && out.contains("ID:0"));

		String[] a = account();
		call("user/follow.jsp?uid=10002&uid2=" + a[0] + "&act=add");
		call("user/info.jsp?uid=" + a[0] + "&myuid=10003");
		call("user/info.jsp?uid=" + a[0] + "&myuid=10003");
		call("share/red.add.jsp?uid=" + a[0] + "&action=coin&amount=1&pf=pyq");
		home(Steps.signIn(phone, a[2]), a);
		out = phone.screen();
		assertFalse(out, out.contains("未登录，点击登录"));
		assertTrue(out, out.contains("用户" + a[0]) && out.contains("ID:" + a[0]));
		assertTrue(out, out.contains("1\n粉丝\n0\n关注\n1\n访客"));
		assertTrue(out, out.contains("钻石\n1\n"));
	}

	@Test
	public void editedProfileIsKeptAndShown() throws Exception {
		String[] a = account();
		Phone phone = signedIn(a);
		phone.tap("我的资料", 0.5);
		phone.tap("基本资料", 0.7);
		phone.tap("性别", 0.3);
		phone.tap("确定", 0.5);
		phone.tap("所在地", 0.3);
		phone.tap("确定", 0.5);
		assertEquals("boy", user(a[0]).gender);
		assertEquals("北京/东城区", user(a[0]).province + "/" + user(a[0]).city);

		phone.tap("昵称", 0.5);
		phone.type("text", "");
		phone.tapId("title_button");
		assertTrue(phone.screen().contains("toast: 昵称不能空"));
		phone.type("text", "晚风里的人");
		phone.tapId("title_button");
		phone.waitFor(1.5);
		assertEquals("晚风里的人", user(a[0]).nick);
		assertTrue(phone.screen().contains("晚风里的人"));

		phone.back();
		phone.tap("个人介绍", 0.3);
		phone.type("content", "喜欢听人说话");
		phone.tapId("title_button");
		phone.back();
		phone.tap("擅长话题");
		phone.tap("失眠焦虑", 0.5);
		phone.back();
		assertEquals("失眠焦虑(sleep)", user(a[0]).topic);
		String out = phone.screen();
		assertTrue(out, out.contains("喜欢听人说话") && out.contains("失眠焦虑"));

		phone.back();
		phone.tap("我的主页", 2);
		out = phone.screen();
		assertTrue(out, out.contains("晚风里的人") && out.contains("喜欢听人说话") && out.contains("失眠焦虑") && out.contains("东城区"));
	}

	@Test
	public void newHeadAndCoverAreServedBack() throws Exception {
		String[] a = account();
		Phone phone = signedIn(a);
		phone.tapId("home_head");
		phone.tap("更换头像");
		phone.tapId("photo");
		phone.tap("确定", 1.5);
		assertTrue(phone.screen().contains("toast: 上传成功"));
		String head = user(a[0]).head;
		assertTrue(head, head.startsWith("head/" + a[0] + "/"));
		assertNotNull(Server.store().file("img/" + head));

		phone.back();
		phone.tap("我的主页", 2);
		phone.tap("更多", 0.3);
		phone.tap("上传封面");
		phone.tapId("photo");
		phone.tap("确定", 1.5);
		assertTrue(user(a[0]).cover.startsWith("cover/" + a[0] + "/"));
		JSONObject info = new JSONObject(call("user/info.jsp?uid=" + a[0]));
		assertEquals(Server.IMG + user(a[0]).cover, info.getString("cover"));
		assertEquals(Server.IMG + head, info.getString("head"));
		phone.tap("更多", 0.3);
		phone.tap("默认封面");
		assertEquals("", user(a[0]).cover);
	}

	@Test
	public void recordedVoiceIntroPlaysOnMyProfile() throws Exception {
		String[] a = account();
		Phone phone = signedIn(a);
		phone.tap("我的资料", 0.5);
		phone.tap("语音介绍");
		phone.tap("开始录音");
		phone.waitFor(6);
		phone.tap("停止录音", 0.5);
		phone.tap("提交", 2);
		String voice = user(a[0]).voice;
		assertTrue(voice, voice.startsWith(phone.top().getString(R.string.voice) + "intro/" + a[0] + "/" + a[0] + "-"));
		int second = Integer.parseInt(voice.split("\\?")[1]);
		assertTrue(voice, second >= 2 && second <= 7);

		phone.back();
		phone.back();
		phone.tap("我的主页", 2);
		String out = phone.screen();
		assertTrue(out, out.contains(second + "''"));
		phone.tapId("c_voice");
		assertTrue(VoicePlayer.getInstance(phone.top()).isPlaying());
	}

	@Test
	public void certificatesAddTwoDeleteOne() throws Exception {
		String[] a = account();
		Phone phone = signedIn(a);
		phone.tap("我的资料", 0.5);
		phone.tap("资质证书", 0.5);
		for (String name : new String[] {"社会工作者", "教师资格证"}) {
			phone.tap("添加", 0.5);
			phone.tap(name, 0.2);
			phone.tapId("upload", 0.7);
			phone.tapId("photo");
			phone.tapId("title_button", 0.7);
			assertTrue(phone.screen().contains("toast: 提交成功，请等待审核"));
			phone.back();
		}
		phone.back();
		phone.tap("资质证书");
		String out = phone.screen();
		assertTrue(out, out.contains("社会工作者\n审核中") && out.contains("教师资格证\n审核中"));

		tapRow(phone, "社会工作者", "del");
		phone.tap("确定");
		List<JSONObject> left = rows(Server.store().certs, "uid", a[0]);
		assertEquals(1, left.size());
		assertEquals("教师资格证", left.get(0).getString("name"));
		assertFalse(phone.screen().contains("社会工作者"));
	}

	@Test
	public void fansFollowingAndVisitorsList() throws Exception {
		String[] a = account();
		call("user/follow.jsp?uid=10002&uid2=" + a[0] + "&act=add");
		call("user/follow.jsp?uid=10003&uid2=" + a[0] + "&act=add");
		call("user/follow.jsp?uid=" + a[0] + "&uid2=10005&act=add");
		call("user/info.jsp?uid=" + a[0] + "&myuid=10004");
		Phone phone = signedIn(a);
		assertTrue(phone.screen().contains("2\n粉丝\n1\n关注\n1\n访客"));
		phone.tap("粉丝");
		String out = phone.screen();
		assertTrue(out, out.contains("山木") && out.contains("小满") && !out.contains("南山"));
		phone.back();
		phone.tap("关注");
		assertTrue(phone.screen().contains("一盏灯"));
		phone.back();
		phone.tap("访客");
		out = phone.screen();
		assertTrue(out, out.contains("南山") && !out.contains("山木"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text as wide as it is drawn
	public void hiddenFootprintLeavesNoVisit() throws Exception {
		String[] a = account();
		Phone phone = signedIn(a);
		phone.tap("大厅");
		phone.tap("林间晚风", 2);
		assertTrue(call("home/table.jsp?uid=10001&table=visitor").contains("\"" + a[0] + "\""));

		phone.back();
		phone.tap("我的", 0.5);
		phone.tap("隐私设置");
		phone.tapId("switch_hide/track");
		View track = phone.top().findViewById(R.id.switch_hide).findViewById(R.id.track);
		Rect shown = new Rect();
		assertTrue("the switch stays on screen beside its long remark", track.getGlobalVisibleRect(shown) && shown.width() == track.getWidth());
		phone.tapId("switch_hide/track");
		phone.tapId("switch_foot/track");
		assertEquals("yes", user(a[0]).hideFoot);
		assertTrue(phone.screen().contains("访问别人的主页不留下足迹"));
		phone.back();
		phone.tap("大厅");
		phone.tap("山木", 2);
		assertFalse(call("home/table.jsp?uid=10002&table=visitor").contains("\"" + a[0] + "\""));
	}

	@Test
	public void inviteCodeAndTheFriendsItBrought() throws Exception {
		String[] a = account();
		String device = "dev-" + a[0];
		assertTrue(call("share/page.jsp?uid=" + a[0]).contains("邀请你来云倾诉"));
		assertEquals(a[0], new JSONObject(call("click/get.jsp?uid=0&aid=" + device)).getString("uid"));
		String[] b = account();
		call("act/add.jsp?uid=0&act=regist&content=" + b[0] + "&aid=" + device);
		call("act/add.jsp?uid=" + b[0] + "&act=active&aid=" + device);

		Phone phone = signedIn(a);
		phone.tap("邀请好友");
		String out = phone.screen();
		assertTrue(out, out.contains("我的邀请码：" + a[0]) && out.contains("已邀请1人"));
		assertTrue(out, out.contains("用户" + b[0]));
		phone.tap("朋友圈", 0.3);
		assertTrue(phone.screen().contains("(system) no app here opens Intent { act=android.intent.action.CHOOSER"));
		phone.tap("邀请说明");
		assertTrue(phone.screen().contains("doc/invite.jsp"));
	}

	@Test
	public void reviewsIWroteAndTheOneWaiting() throws Exception {
		String[] a = account();
		String remark = "很耐心" + a[0];
		call("comment/add.chat.jsp?uid=" + a[0] + "&uid2=10002&callid=c" + a[0], "item", "chat", "score", "5", "remark", remark, "anon", "no");
		// my question, and 小满's answer to it: it waits for my rating
		call("talk/add.jsp", "uid", a[0], "title", "问" + a[0], "content", "详情", "type", "grow", "second", "86400", "price", "0", "num", "0", "anon", "no");
		String talk = rows(Server.store().talks, "title", "问" + a[0]).get(0).getString("id");
		String answer = new JSONObject(call("talk/answer.add.jsp", "sid", Server.store().user("10003").sid, "talk_id", talk, "content", "答",
				"voice", "", "mode", "public")).getString("answer_id");
		Phone phone = signedIn(a);
		phone.tap("我发出的评价");
		String out = phone.screen();
		assertTrue(out, out.contains("小满") && out.contains("去评价"));
		assertTrue(out, out.contains("山木") && out.contains("5分") && out.contains(remark));

		phone.tap("去评价");
		phone.tap("满意", 0.3);
		phone.tapId("submit");
		assertTrue(phone.screen().contains("评价成功"));
		assertEquals(4, rows(Server.store().comments, "answer_id", answer).get(0).getInt("score"));

		tapRow(phone, "山木", "btn");
		phone.tap("确定");
		assertTrue(phone.screen().contains("toast: 该评价已隐藏"));
		assertFalse(call("comment/list.jsp?uid=10002&act=receive&myuid=0").contains(remark));
		assertTrue(call("comment/list.jsp?uid=10002&act=receive&myuid=10002").contains(remark));
	}

	@Test
	public void settingsDocumentsUpdateAndFeedback() throws Exception {
		String[] a = account();
		Phone phone = signedIn(a);
		phone.tap("系统设置", 0.5);
		phone.tap("用户服务协议");
		assertTrue(phone.screen().contains("doc/service.jsp?uid=" + a[0]));
		phone.back();
		phone.tap("检查更新");
		assertTrue(phone.screen().contains("当前已经是最新版本"));
		phone.tap("清除缓存", 0.3);
		phone.tap("确定", 0.5);
		phone.tap("意见反馈", 0.5);
		phone.tapId("title_button");
		assertTrue(phone.screen().contains("toast: 内容不能为空"));
		phone.type("content", "希望增加夜间模式");
		phone.tapId("title_button");
		assertTrue(phone.screen().contains("提交成功"));
		assertEquals("希望增加夜间模式", rows(Server.store().suggests, "uid", a[0]).get(0).getString("content"));
	}

	@Test
	public void linkLogsListAndRead() throws Exception {
		Phone phone = signedIn(account());
		phone.tap("日志", 0.5);
		phone.tap(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + ".txt", 0.5);
		String out = phone.screen();
		assertTrue(out, out.contains("LogReadActivity") && out.contains("[init]-host:"));
	}

	@Test
	public void profileRulesRefuseBadInput() throws Exception {
		String[] a = account();
		String[] angel = account();
		user(angel[0]).role = "angel";
		user(angel[0]).level = "2";
		String sid = a[1];
		assertEquals("昵称不能为空", call("file/update.one.jsp", "sid", sid, "colum", "nick", "content", " "));
		assertEquals("昵称不能超过10个字", call("file/update.one.jsp", "sid", sid, "colum", "nick", "content", "一二三四五六七八九十一"));
		assertEquals("倾听者不能修改昵称", call("file/update.one.jsp", "sid", angel[1], "colum", "nick", "content", "新名字"));
		assertEquals("只能是yes或no", call("file/update.one.jsp", "sid", sid, "colum", "hide_foot", "content", "maybe"));
		assertEquals("请先登录", call("file/update.one.jsp", "sid", "nobody", "colum", "say", "content", "x"));
		assertEquals("标签不能含有标点", call("file/tag.check.jsp", "sid", sid, "content", "a,b"));
		call("file/basic.set.jsp", "sid", angel[1], "gender", "girl", "year", "1990", "month", "5", "day", "1", "city", "杭州");
		assertEquals("", user(angel[0]).gender);
		assertEquals("杭州", user(angel[0]).address);

		assertEquals("图片不存在", call("home/head.update.jsp?sid=" + sid + "&url=head/none.jpg"));
		assertEquals("请上传证书照片", call("file/cert.add.jsp", "uid", a[0], "name", "社会工作者", "pic", "", "style", "cyan"));
		String id = rows(Server.store().certs, "uid", "10001").get(0).getString("id");
		call("file/cert.del.jsp?uid=" + a[0] + "&id=" + id);
		assertEquals(1, rows(Server.store().certs, "id", id).size());

		assertEquals("fail", new JSONObject(call("oss/check.voice.jsp?voice=" + a[0] + "-1.wav&type=voice")).getString("code"));
		assertEquals("语音不存在，请重新录制", call("voice/add.jsp", "sid", sid, "url", a[0] + "-1.wav", "second", "5"));
		assertEquals("不能关注自己", call("user/follow.jsp?uid=" + a[0] + "&uid2=" + a[0] + "&act=add"));
		assertEquals("内容不能为空", call("more/suggest.jsp", "uid", a[0], "content", " "));
	}

	@Test
	public void ratingsAndRewardsFollowTheRules() throws Exception {
		String[] a = account();
		String rate = "comment/add.chat.jsp?uid=" + a[0] + "&uid2=10004&callid=x";
		assertEquals("请选择评分", new JSONObject(call(rate, "score", "6")).getString("text"));
		assertEquals("不能评价自己", new JSONObject(call("comment/add.chat.jsp?uid=" + a[0] + "&uid2=" + a[0], "score", "3")).getString("text"));
		call(rate, "score", "2", "anon", "yes");
		call(rate, "score", "3", "anon", "yes");
		List<JSONObject> mine = rows(Server.store().comments, "uid", a[0]);
		assertEquals(1, mine.size());
		assertEquals(3, mine.get(0).getInt("score"));
		String id = mine.get(0).getString("id");
		assertEquals("不能修改别人的评价", call("comment/update.jsp?id=" + id + "&myuid=10005&item=show&content=no"));
		assertEquals("该评价已隐藏", call("comment/update.jsp?id=" + id + "&myuid=10004&item=show&content=no"));
		JSONArray own = new JSONArray(call("comment/list.jsp?uid=10004&act=receive&myuid=10004&item=chat"));
		JSONObject row = null;
		for (int i = 0; i < own.length(); i++) if (own.getJSONObject(i).getString("id").equals(id)) row = own.getJSONObject(i);
		assertEquals("匿名用户", row.getString("nick"));
		assertEquals("show", row.getString("btn_act"));

		double before = user(a[0]).balance;
		call("share/red.add.jsp?uid=" + a[0] + "&action=coin&amount=50&pf=weibo");
		assertTrue(call("share/red.add.jsp?uid=" + a[0] + "&action=coin&amount=50&pf=weibo").contains("今天已经领过"));
		assertEquals(before + 1, user(a[0]).balance, 0.001);
	}

	@Test
	public void invisibleAngelLeavesTheHall() throws Exception {
		Server.start();
		String sid = user("10005").sid;
		try {
			assertEquals("ok", call("file/update.one.jsp", "sid", sid, "colum", "hide", "content", "yes"));
			assertFalse(call("hall/get.jsp?type=angel").contains("一盏灯"));
			assertEquals("yes", new JSONObject(call("user/info.jsp?uid=10005&myuid=10002")).getString("hide"));
			assertEquals("no", new JSONObject(call("user/info.jsp?uid=10005&myuid=10005")).getString("hide"));
		} finally {
			call("file/update.one.jsp", "sid", sid, "colum", "hide", "content", "no");
		}
		assertTrue(call("hall/get.jsp?type=angel").contains("一盏灯"));
	}
}
