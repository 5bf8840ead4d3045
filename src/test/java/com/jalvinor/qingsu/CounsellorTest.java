package com.jalvinor.qingsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvatia.AutoActivity;
import com.ralvatia.MsgDayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import phone.Phone;
import phone.Runner;
import server.Server;
import server.Store;

/** A counsellor's work, from applying to the scores. */
@RunWith(Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CounsellorTest {

	static Store.User user(String uid) {
		Server.start();
		return Server.store().user(uid);
	}

	/** A signed-in counsellor with no schedule, off duty, on the home tab. */
	static Phone angel(String uid) {
		Store.User u = user(uid);
		u.week = "";
		u.work = false;
		u.online = false;
		u.flash = false;
		Phone phone = Steps.signIn(Steps.start(), u.phone);
		phone.tap("我的");
		return phone;
	}

	/** A view of the screen that a finger reaches by tapping it, where the text alone is not unique. */
	static void press(Phone phone, View v) {
		v.performClick();
		phone.waitFor(0.5);
	}

	static <T extends View> T view(Phone phone, int id) {
		return phone.top().findViewById(id);
	}

	/** A row of the server's kind (its JSON lives outside the app's sandbox), added as the server's own endpoints would. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void add(java.util.List list, Object... kv) throws Exception {
		list.add(Server.class.getMethod("json", Object[].class).invoke(null, (Object) kv));
	}

	/** A finished call as the call server keeps it (built with the server's own JSON classes). */
	@SuppressWarnings("unchecked")
	static void call(Store s, String callid, String uid, String uid2, long time, int second) throws Exception {
		Object del = Class.forName("org.json.JSONArray", true, Server.class.getClassLoader()).getConstructor().newInstance();
		((java.util.Map<String, Object>) (java.util.Map<?, ?>) s.calls).put(callid, Server.class.getMethod("json", Object[].class).invoke(null, (Object) new Object[] {
				"callid", callid, "uid", uid, "uid2", uid2, "price", 1, "seconds", second, "state", "finish", "time", time,
				"answer", time, "beat", time, "second", second, "minutes", (second + 59) / 60, "del", del, "seen", true}));
	}

	static String get(String path) {
		return Steps.http(path, null);
	}

	static JSONObject hallRow(String uid) throws Exception {
		JSONArray a = new JSONArray(get("hall/get.jsp?type=angel&page=1"));
		for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("uid").equals(uid)) return a.getJSONObject(i);
		return null;
	}

	@Test
	public void j72ApplyMakesACounsellorInReview() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13900000072");
		phone.tap("女");
		phone.tap("完成");
		phone.waitFor(1);
		Store.User u = Server.store().byPhone("13900000072");
		// What the profile screens of their own jobs store (head, basic data, voice, topic)
		u.head = "img/head/72.png";
		u.age = 30;
		u.address = "杭州";
		u.voice = "voice/72.wav";
		u.topic = "情感倾诉";
		add(Server.store().answers, "uid", u.uid, "id", "72");

		phone.tap("我的");
		phone.tap("申请倾听者");
		phone.tapId("c_agree");
		phone.tap("下一步");
		assertTrue(phone.screen().contains("提现账户\n未绑定"));
		phone.tap("提现账户");
		phone.type("c_account", "a@b.cn");
		phone.type("c_name", "林小满");
		phone.tapId("submit");
		phone.waitFor(1);
		phone.back();
		String list = phone.screen();
		assertTrue(list, list.contains("头像\n已上传") && list.contains("提现账户\n支付宝 a@b.cn（林小满）") && list.contains("手机号\n13900000072"));
		phone.tap("下一步");
		String answer = phone.screen();
		assertTrue(answer, answer.contains("已回答 1 个问题"));
		phone.tap("下一步");
		phone.tap("提交申请");
		phone.tap("去设置");
		assertEquals(SetActivity.class, phone.top().getClass());
		phone.tap("已完成设置");
		phone.tap("提交申请");
		assertTrue(phone.screen().contains("申请已提交，请等待审核"));
		assertEquals("angel", u.role);
		assertEquals("-1", u.level);
		phone.back();
		String home = phone.screen();
		assertTrue(home, home.contains("审核中") && home.contains("接单设置"));
	}

	@Test
	public void j73OnDutyNeedsAScheduleThenShowsOnlineInTheHall() throws Exception {
		Phone phone = angel("10004");
		phone.tapId("track");
		assertTrue(phone.screen().contains("您还没有设置接听时间，请先设置日程"));
		assertFalse(user("10004").work);
		phone.tap("去设置");
		assertEquals(WeekActivity.class, phone.top().getClass());
		phone.tap("保存");
		phone.back();
		phone.tapId("track");
		assertTrue(user("10004").work);
		assertTrue(phone.screen().contains("空闲中"));
		JSONObject row = hallRow("10004");
		assertEquals("yes", row.getString("online"));
		assertEquals("free", row.getString("state"));

		phone.tapId("track");
		assertTrue(phone.screen().contains("休息中"));
		assertEquals("silent", hallRow("10004").getString("state"));
	}

	@Test
	public void j74WeeklyScheduleIsSavedAndShownAgain() {
		Phone phone = angel("10002");
		phone.tap("日程设置");
		phone.tap("周一");
		phone.tap("06:00");
		phone.tap("14:00");
		phone.tap("周三");
		phone.tap("07:00");
		phone.tap("12:00");
		phone.tap("保存");
		assertEquals("06,14|00,24|07,12|00,24|00,24|00,24|00,24", user("10002").week);
		phone.back();
		phone.tap("日程设置");
		String s = phone.screen();
		assertTrue(s, s.contains("周一\n06:00-14:00\n周二\n00:00-24:00\n周三\n07:00-12:00"));
	}

	@Test
	public void j75PriceIsPickedWithinTheLevelsLimit() throws Exception {
		user("10005").price = "1.2";
		Phone phone = angel("10005");
		phone.tap("聊天设置");
		phone.tapId("menu_price");
		assertTrue(phone.screen().contains("可设置 0.5 至 2 元/分钟"));
		phone.tapId("menu_price");
		for (int i = 0; i < 3; i++) phone.tap("Increase");
		phone.tap("确定");
		assertEquals("0.8", user("10005").price);
		assertEquals("0.8元/分钟", hallRow("10005").getString("price"));
	}

	@Test
	public void j76ChatSettingsAndAutoReplyAnswerTheFirstMessage() throws Exception {
		Store.User u = user("10001");
		u.phoneChat = "no";
		u.autoOn = "no";
		Phone phone = angel("10001");
		phone.tap("聊天设置");
		press(phone, view(phone, R.id.switch_phone).findViewById(R.id.track));
		assertEquals("yes", u.phoneChat);
		assertTrue(phone.screen().contains("用户可以通过专线电话呼叫您"));

		phone.tapId("menu_msg");
		assertEquals(MsgDayActivity.class, phone.top().getClass());
		phone.tap("50条/每天");
		phone.tap("保存");
		assertEquals(50, u.msgDayMax);
		phone.back();

		phone.tapId("menu_auto");
		assertEquals(AutoActivity.class, phone.top().getClass());
		press(phone, view(phone, R.id.switch_on).findViewById(R.id.track));
		phone.type("c_on_text", "你好，我在，慢慢说。");
		phone.tap("保存");
		assertEquals("yes", u.autoOn);
		assertEquals("你好，我在，慢慢说。", u.autoOnText);

		// A user opens the chat with this counsellor, as AutoReply asks and answers
		u.work = true;
		u.online = true;
		Store.User visitor = user("10000");
		JSONObject info = new JSONObject(get("msg/auto.info.jsp?uid=10000&uid2=10001"));
		assertEquals("online", info.getString("state"));
		assertEquals("yes", info.getString("show_on"));
		int msgs = Server.store().msgs.size();
		String reply = post("msg/auto.reply.jsp", "sid=" + visitor.sid + "&uid2=10001&state=online&content="
				+ Server.enc("你好，我在，慢慢说。"));
		assertEquals("ok", reply);
		assertEquals(msgs + 1, Server.store().msgs.size());
		String row = String.valueOf(((java.util.List<?>) Server.store().msgs).get(msgs));
		assertTrue(row, row.contains("\"uid\":\"10001\"") && row.contains("\"uid2\":\"10000\"") && row.contains("你好，我在，慢慢说。"));
		assertEquals("no", new JSONObject(get("msg/auto.info.jsp?uid=10000&uid2=10001")).getString("show_on"));
	}

	static String post(String path, String form) {
		return Steps.http(path, form);
	}

	@Test
	public void j77PhoneSetupOpensTheSystemScreensAndIsReported() {
		user("10003").phoneSet = false;
		angel("10003");
		Phone phone = new Phone();
		assertTrue(phone.screen().contains("为确保及时接听电话，请先按步骤完成手机设置"));
		phone.tap("去设置");
		assertEquals(SetActivity.class, phone.top().getClass());
		LinearLayout steps = view(phone, R.id.c_list);
		press(phone, steps.getChildAt(1).findViewById(R.id.set_btn));
		String s = phone.screen();
		assertTrue(s, s.contains("(system) settings: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS com.jalvinor.qingsu"));
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(((PowerManager) app.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(app.getPackageName()));
		press(phone, steps.getChildAt(2).findViewById(R.id.set_btn));
		assertTrue(phone.screen().contains("(system) settings: android.settings.APPLICATION_DETAILS_SETTINGS"));
		phone.tap("已完成设置");
		assertTrue(user("10003").phoneSet);
		assertEquals(MainPage.class, phone.top().getClass());

		Phone again = new Phone();
		again.waitFor(1);
		assertFalse(again.screen().contains("请先按步骤完成手机设置"));
	}

	@Test
	public void j78FlashPutsTheCounsellorFirstInTheHall() throws Exception {
		Phone phone = angel("10002");
		phone.tap("提高排名");
		assertTrue(phone.screen().contains("当前状态：休息中"));
		phone.tap("开启闪单");
		assertTrue(phone.screen().contains("请先设置日程"));
		phone.tap("确定");
		user("10002").week = "8,22|8,22|8,22|8,22|8,22|0,24|0,24";
		phone.tap("开启闪单");
		String s = phone.screen();
		assertTrue(s, s.contains("当前状态：闪单中") && s.contains("关闭闪单"));
		JSONObject first = new JSONArray(get("hall/get.jsp?type=angel&page=1")).getJSONObject(0);
		assertEquals("10002", first.getString("uid"));
		assertEquals("flash", first.getString("state"));

		phone.tap("关闭闪单");
		assertTrue(phone.screen().contains("当前状态：空闲中"));
		assertTrue(user("10002").work);
		assertFalse(user("10002").flash);
	}

	@Test
	public void j79ScoresCharmAndMinutesComeFromTheRecords() throws Exception {
		Store s = Server.store();
		long now = System.currentTimeMillis();
		call(s, "1", "10001", "10005", now - 40L * 86400000, 600);
		// a minute ago, but never before today's midnight, so a run just after midnight counts it today too
		long today = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
		call(s, "2", "10000", "10005", Math.max(now - 60000, today), 125);
		call(s, "3", "10005", "10002", now, 30);
		// The caller of call 2 rates it, then complains, and sends a gift, as that user's app would
		post("comment/add.chat.jsp?uid=10000&uid2=10005&callid=2", "item=chat&score=5&anon=no&remark=&labels=");
		post("report/chat.add.jsp", "uid=10005&uid2=10000&type=bad&reason=" + Server.enc("态度冷淡,") + "&remark=&black=false");
		post("pay/alipay.notify.jsp", "out_trade_no=likeliao-10000-79&total_amount=10&trade_status=TRADE_SUCCESS");
		post("gift/send.jsp", "sid=" + user("10000").sid + "&uid2=10005&file=tea.png&anon=no&msg=&id=79");
		Phone phone = angel("10005");
		String home = phone.screen();
		assertTrue(home, home.contains("今日通话\n4\n分钟") && home.contains("本月通话\n4\n分钟") && home.contains("访客\n5\n魅力值"));

		phone.tapId("home_score_angel");
		String score = phone.screen();
		int up = score.indexOf("通话评价：非常满意"), down = score.indexOf("被投诉：态度冷淡");
		assertTrue(score, down >= 0 && up > down && score.contains("4.9") && score.contains("当前礼仪评分 4.8 分"));
		phone.back();
		phone.tapId("home_cvalue");
		assertTrue(phone.screen(), phone.screen().contains("客服送的「奶茶」"));
		phone.back();
		phone.tapId("home_day");
		String day = phone.screen();
		assertTrue(day, day.contains("今日通话") && day.contains("今日通话 4 分钟") && day.contains("客服") && day.contains("山木"));
		phone.back();
		phone.tapId("home_month");
		assertTrue(phone.screen().contains("本月通话"));
		assertFalse(phone.screen().contains("林间晚风"));
	}

	/** The rules the jobs rest on, each refused as the server says. */
	@Test
	public void refusals() throws Exception {
		Store s = Server.store();
		Store.User a = s.addUser("13900000099");
		// an incomplete application is refused and stays a user; the checklist says what is missing
		assertEquals("资料还有5项未完善，请先完善资料", get("apply/submit.jsp?uid=" + a.uid));
		JSONObject file = new JSONObject(get("apply/file.jsp?uid=" + a.uid));
		assertEquals("no", file.getString("head_state"));
		assertEquals("ok", file.getString("phone_state"));
		assertEquals("user", a.role);
		// without the practice answers step 3 is blocked
		assertTrue(new JSONObject(get("apply/answer.check.jsp?uid=" + a.uid)).getString("text").contains("已回答0个"));
		// on duty is for counsellors only
		assertEquals("role", new JSONObject(get("flash/work.jsp?uid=" + a.uid + "&act=on")).getString("code"));

		Store.User b = user("10003");
		b.price = "1";
		assertEquals("价格不能高于1.5元/分钟", post("file/update.one.jsp", "sid=" + b.sid + "&colum=price_voice&content=1.6"));
		assertEquals("价格不能低于0.5元/分钟", post("file/update.one.jsp", "sid=" + b.sid + "&colum=price_voice&content=0.4"));
		assertEquals("1", b.price);
		b.week = "";
		assertEquals("时间不正确：9,8", post("week/week.update.jsp", "sid=" + b.sid + "&week=" + Server.enc("9,8|0,24|0,24|0,24|0,24|0,24|0,24")));
		assertEquals("日程应有7天", post("week/week.update.jsp", "sid=" + b.sid + "&week=" + Server.enc("0,24|0,24")));
		assertEquals("", b.week);

		// an auto reply not set, or not the counsellor's text, is not stored
		b.autoOn = "no";
		b.autoOff = "yes";
		b.autoOffText = "稍后回复你";
		b.work = false;
		b.online = false;
		int msgs = s.msgs.size();
		assertEquals("no", post("msg/auto.reply.jsp", "sid=" + a.sid + "&uid2=10003&state=offline&content=" + Server.enc("随便写的")));
		assertEquals("no", post("msg/auto.reply.jsp", "sid=" + a.sid + "&uid2=10003&state=online&content=" + Server.enc("稍后回复你")));
		assertEquals(msgs, s.msgs.size());
	}
}
