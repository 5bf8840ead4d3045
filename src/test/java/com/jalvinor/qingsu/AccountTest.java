package com.jalvinor.qingsu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.Runner;
import server.Server;
import server.Store;
import tools.User;

/** Accounts and session. */
@RunWith(Runner.class)
public class AccountTest {

	/**
	 * One-tap login finds no number, so the SMS login shows; WeChat login runs
	 * up to its SDK (not installed: nothing opens); SMS sign-in refuses a wrong code, takes the right one.
	 */
	@Test
	public void signInByCode() {
		Phone phone = Steps.start();
		phone.tap("我的");
		phone.tap("未登录，点击登录");
		assertEquals(LoginActivity.class, phone.top().getClass());
		phone.tapId("c_wx");
		assertTrue(phone.screen().contains("登录和注册需要同意"));
		phone.tap("同意");
		assertTrue(((CheckBox) phone.top().findViewById(R.id.c_agree)).isChecked());
		assertEquals("MainActivity", new User(RuntimeEnvironment.getApplication()).getCookie("login_act"));
		assertEquals(LoginActivity.class, phone.top().getClass());

		phone.type("c_phone", "13800000000");
		phone.tap("获取验证码");
		String code = Server.smsCode("13800000000");
		typeCode(phone, code.equals("0000") ? "1111" : "0000");
		assertTrue(phone.screen().contains("验证码不正确"));
		assertEquals(RegistCodeActivity.class, phone.top().getClass());
		typeCode(phone, code);
		phone.waitFor(1);
		assertEquals(MainPage.class, phone.top().getClass());
		assertEquals("10000", uid());
	}

	/** The sign-up screens: RegistActivity → RegistPhoneActivity → code ends in an account with what was chosen. */
	@Test
	public void signUpScreensEndInAnAccount() {
		Phone phone = Steps.start();
		phone.tap("林间晚风");
		phone.tap("送礼物");
		phone.tap("注册");
		phone.type("c_nick", "溪边听雨");
		phone.tap("女");
		phone.tap("下一步");
		assertTrue(phone.screen().contains("请先勾选同意"));
		phone.tapId("c_agree");
		phone.tap("下一步");
		phone.type("c_phone", "13904040001");
		phone.type("c_password", "pw2468");
		phone.tap("下一步");
		typeCode(phone, Server.smsCode("13904040001"));
		phone.waitFor(2);
		assertEquals(RegistFileActivity.class, phone.top().getClass());
		assertTrue(phone.screen().contains("溪边听雨"));
		assertTrue(((RadioButton) phone.top().findViewById(R.id.radio_girl)).isChecked());
		Store.User u = Server.store().byPhone("13904040001");
		assertEquals("溪边听雨", u.nick);
		assertEquals("girl", u.gender);
		assertEquals("pw2468", u.password);
		phone.tap("完成");
		phone.waitFor(3);
		assertEquals(UserActivity.class, phone.top().getClass());
		assertEquals(u.uid, uid());
	}

	/** A new number goes to RegistFileActivity; gender, a nickname of one's own, then the home tab shows it. */
	@Test
	public void newProfileShowsOnTheHomeTab() {
		Phone phone = Steps.start();
		Steps.signIn(phone, "13904040010");
		assertEquals(RegistFileActivity.class, phone.top().getClass());
		String uid = uid();
		assertTrue(phone.screen().contains("用户" + uid));
		phone.tap("男");
		phone.waitFor(1);
		phone.tap("自定义");
		phone.tap("完成");
		assertTrue(phone.screen().contains("请输入昵称"));
		phone.type("c_nick", "晨跑的鲸鱼");
		phone.tap("完成");
		phone.waitFor(3);
		assertEquals(MainPage.class, phone.top().getClass());
		assertTrue(phone.screen().contains("晨跑的鲸鱼"));
		Store.User u = Server.store().user(uid);
		assertEquals("晨跑的鲸鱼", u.nick);
		assertEquals("boy", u.gender);
		assertTrue(Server.store().gives.toString().contains("\"uid\":\"" + uid + "\""));
	}

	/**
	 * Reset the password by SMS code (an unknown number is offered sign-up); then
	 * password login refuses the old password and takes the new one.
	 */
	@Test
	public void resetPasswordThenPasswordLogin() {
		Store.User u = account("13904040020", "old111");
		Phone phone = Steps.start();
		phone.tap("我的");
		phone.tap("未登录，点击登录");
		phone.tap("使用密码登录");
		phone.tap("忘记密码");
		phone.type("c_phone", "13904040029");
		phone.type("c_password", "new222");
		phone.tap("下一步");
		assertTrue(phone.screen().contains("此手机号尚未注册"));
		phone.tap("取消");
		phone.type("c_phone", "13904040020");
		phone.tap("下一步");
		typeCode(phone, Server.smsCode("13904040020"));
		assertTrue(phone.screen().contains("密码设置成功"));
		assertEquals("new222", u.password);
		phone.tap("点此登录");
		phone.type("c_phone", "13904040020");
		phone.type("c_password", "old111");
		phone.tapId("c_agree");
		phone.tap("登录");
		assertTrue(phone.screen().contains("手机号或密码不正确"));
		phone.type("c_password", "new222");
		phone.tap("登录");
		phone.waitFor(2);
		assertEquals(MainPage.class, phone.top().getClass());
		assertEquals(u.uid, uid());
	}

	/** A password holding characters that mean something in a query signs in as typed. */
	@Test
	public void aPasswordWithQueryCharactersSignsIn() {
		Store.User u = account("13904040022", "p+w&9#%");
		Phone phone = Steps.start();
		phone.tap("我的");
		phone.tap("未登录，点击登录");
		phone.tap("使用密码登录");
		phone.type("c_phone", "13904040022");
		phone.type("c_password", "p+w&9#%");
		phone.tapId("c_agree");
		phone.tap("登录");
		phone.waitFor(2);
		assertEquals(MainPage.class, phone.top().getClass());
		assertEquals(u.uid, uid());
	}

	/** Change the account's phone number (a number bound elsewhere is refused). */
	@Test
	public void bindAnotherPhoneNumber() {
		Store.User u = account("13904040030", "pw3030");
		Phone phone = signedIn(u);
		phone.tap("我的");
		phone.tap("我的资料");
		phone.tapId("file_phone");
		phone.type("c_phone", "13800000001");
		phone.tap("下一步");
		assertTrue(phone.screen().contains("对不起此手机号已经被其他账号绑定"));
		phone.tap("取消");
		phone.type("c_phone", "13904040031");
		phone.tap("下一步");
		typeCode(phone, Server.smsCode("13904040031"));
		assertTrue(phone.screen().contains("绑定成功"));
		phone.waitFor(3);
		assertEquals(FileActivity.class, phone.top().getClass());
		assertEquals("13904040031", u.phone);
		assertEquals("13800000001", Server.store().user("10001").phone);
	}

	/** Log out from the settings: back on the login screen, session cookies gone, MQTT closed. */
	@Test
	public void logOut() {
		Phone phone = signedIn(Server.store().user("10000"));
		connected(phone, "10000");
		phone.tap("我的");
		phone.tap("系统设置");
		phone.tapId("home_exit");
		phone.tap("确定");
		assertEquals(LoginActivity.class, phone.top().getClass());
		assertEquals("0", uid());
		phone.waitFor(1);
		assertFalse(Server.connected("10000"));
		phone.back();
		assertNull(phone.top());
	}

	/** Delete the account; it can no longer sign in, the block check reports it deleted, the number is free. */
	@Test
	public void deleteTheAccount() throws Exception {
		Store.User u = account("13904040040", "pw4040");
		Phone phone = signedIn(u);
		phone.tap("我的");
		phone.tap("系统设置");
		phone.tap("注销账号");
		phone.tap("下一步");
		assertTrue(phone.screen().contains("请先阅读并且同意《云倾诉注销须知》"));
		phone.tapId("c_agree");
		phone.tap("下一步");
		assertTrue(phone.screen().contains("点击“确定注销”后账号立即注销"));
		phone.tapId("c_agree");
		phone.tapId("btn_submit");
		phone.tap("确定注销");
		assertEquals(LoginActivity.class, phone.top().getClass());
		assertTrue(phone.screen().contains("注销成功"));
		assertEquals("del", u.state);
		assertEquals("0", uid());

		JSONObject block = new JSONObject(get("block/check.jsp?uid=" + u.uid));
		assertEquals("del", block.getString("state"));
		assertEquals("yes", block.getString("exit"));
		assertEquals("该账号已注销", get("block/info.jsp?uid=" + u.uid));

		JSONObject again = new JSONObject(get("login/login.do.jsp?phone=13904040040&password=pw4040"));
		assertEquals("0", again.getString("uid"));
		get("code/sms.jsp?phone=13904040040");
		again = new JSONObject(post("login/login.code.jsp", "phone=13904040040&code=" + Server.smsCode("13904040040")));
		assertEquals("regist", again.getString("act"));
		assertNotEquals(u.uid, again.getString("uid"));
	}

	/** Add two roles, switch to one, delete the other; the main one cannot be deleted. */
	@Test
	public void severalAccountsOnOneDevice() {
		Store.User u = account("13904040050", "pw5050");
		Phone phone = signedIn(u);
		phone.tap("我的");
		phone.tap("身份");
		assertTrue(phone.screen().contains(u.nick));
		addRole(phone, "青柠四号", "女");
		addRole(phone, "白桦四号", "男");
		assertEquals(RoleActivity.class, phone.top().getClass());
		String list = phone.screen();
		assertTrue(list, list.contains("青柠四号") && list.contains("白桦四号"));
		Store.User birch = role("白桦四号"), lime = role("青柠四号");
		assertEquals(u.uid, Server.store().roleOf.get(birch.uid));

		rowButton(phone, "白桦四号", R.id.btn_login);
		phone.tap("确定");
		phone.waitFor(3);
		assertEquals(MainPage.class, phone.top().getClass());
		assertEquals(birch.uid, uid());
		assertTrue(phone.screen().contains("ID:" + birch.uid));

		phone.tap("身份");
		rowButton(phone, u.nick, R.id.btn_del);
		assertTrue(phone.screen().contains("主角色不能删除"));
		rowButton(phone, "青柠四号", R.id.btn_del);
		phone.tap("确定");
		phone.waitFor(1);
		assertFalse(phone.screen().contains("青柠四号"));
		assertEquals("del", lime.state);
		assertEquals("ok", u.state);
	}

	/**
	 * The start's block check turns a blocked account to BlockActivity, which says why
	 * (block/info.jsp); after 确定 the app closes, and the next start is turned away again.
	 */
	@Test
	public void blockedAccountIsToldWhy() {
		Phone phone = signedIn(Server.store().user("10006"));
		assertEquals(BlockActivity.class, phone.top().getClass());
		String s = phone.screen();
		assertTrue(s, s.contains("温馨提示") && s.contains("账号已停用"));
		assertTrue(s, s.indexOf("该账号因多次发布骚扰信息已被封禁") != s.lastIndexOf("该账号因多次发布骚扰信息已被封禁"));
		assertEquals("block", new User(RuntimeEnvironment.getApplication()).getCookie("state"));
		phone.tap("确定");
		assertNull(phone.top());

		Phone again = new Phone();
		assertEquals(BlockActivity.class, again.top().getClass());
	}

	/** The server holds a newer version: the download shows its progress, then the installer (the host's) is asked. */
	@Test
	public void updateDownloads() throws Exception {
		Server.start();
		Object old = Server.store().setConf("version_code", 2);
		try {
			Phone phone = Steps.start();
			assertTrue(phone.screen().contains("新版本 2 已发布"));
			phone.tap("立即更新");
			assertTrue(phone.screen().contains("开始在后台下载"));
			phone.waitFor(1.5);
			String bar = phone.screen();
			assertTrue(bar, bar.matches("(?s).*正在下载新版本 \\d+%.*"));
			String s = "";
			for (int i = 0; i < 12 && !s.contains("application/vnd.android.package-archive"); i++) {
				phone.waitFor(1);
				s += phone.screen();
			}
			assertTrue(s, s.contains("application/vnd.android.package-archive"));
			phone.waitFor(1);
			assertFalse(phone.screen().contains("正在下载新版本"));
			File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apk/update.apk");
			assertArrayEquals(Server.store().file("update/qingsu-2.apk"), Files.readAllBytes(apk.toPath()));
		} finally {
			Server.store().setConf("version_code", old);
		}
	}

	/** A server announcement comes with the poll until confirmed; its ok action opens the page it names. */
	@Test
	public void announcementUntilConfirmed() throws Exception {
		Server.start();
		Store s = Server.store();
		s.addNotice("{news_uid:'10000', news_id:'i4-1', title:'新功能上线', content:'问答频道上线了', text_cancel:'知道了',"
				+ " text_ok:'看看规则', action_cancel:'', action_ok:'yunqingsu://com.jalvinor.qingsu.Web?url=" + Server.API + "doc/rule.jsp'}");
		try {
			Phone phone = signedIn(s.user("10000"));
			assertTrue(phone.screen().contains("问答频道上线了"));
			phone.tap("知道了");
			phone.tap("我的");
			phone.waitFor(1);
			assertTrue(phone.screen().contains("问答频道上线了"));
			phone.tap("看看规则");
			phone.waitFor(1);
			assertEquals(Web.class, phone.top().getClass());
			assertTrue(phone.screen().contains("尊重每一位倾诉者与倾听者"));
			assertTrue(s.noticesRead.contains("10000>i4-1"));
			phone.back();
			phone.tap("大厅");
			phone.waitFor(1);
			assertFalse(phone.screen().contains("问答频道上线了"));
		} finally {
			s.notices.remove(s.notices.size() - 1);
		}
	}

	/** The same account signs in on another device, which announces itself over MQTT: this one is logged out. */
	@Test
	public void signInElsewhereLogsOut() throws Exception {
		Phone phone = signedIn(Server.store().user("10000"));
		connected(phone, "10000");

		get("code/sms.jsp?phone=13800000000");
		JSONObject other = new JSONObject(post("login/login.code.jsp", "phone=13800000000&code=" + Server.smsCode("13800000000")));
		assertEquals("10000", other.getString("uid"));
		MqttClient device = new MqttClient(Server.MQTT, "id_10000_" + System.currentTimeMillis(), new MemoryPersistence());
		device.connect();
		device.publish("y10000", "{'type':'check_mqtt','key_mqtt':'a1b2c3d4e5f60718'}".getBytes(StandardCharsets.UTF_8), 2, false);
		device.disconnect();
		phone.waitFor(2);
		assertTrue(phone.screen().contains("您的账号在其他手机登录了"));
		assertEquals("0", uid());
		phone.tap("确定");
		assertEquals(LoginActivity.class, phone.top().getClass());
	}

	/** Codes: single use, bound to the number they were sent to; a wrong one changes nothing. */
	@Test
	public void codeRules() throws Exception {
		Server.start();
		account("13904040060", "pw6060");
		get("code/sms.jsp?phone=13904040060");
		String code = Server.smsCode("13904040060");
		get("code/sms.jsp?phone=13904040061");
		assertEquals("code", new JSONObject(post("login/login.code.jsp", "phone=13904040061&code=" + code)).getString("act"));
		assertEquals("手机号不正确", new JSONObject(get("code/sms.jsp?phone=123")).getString("text"));
		String wrong = code.equals("0000") ? "1111" : "0000";
		assertEquals("code", new JSONObject(post("login/pass.set.jsp", "phone=13904040060&password=x&code=" + wrong)).getString("act"));
		assertEquals("pw6060", Server.store().byPhone("13904040060").password);
		assertEquals("login", new JSONObject(post("login/login.code.jsp", "phone=13904040060&code=" + code)).getString("act"));
		assertEquals("code", new JSONObject(post("login/login.code.jsp", "phone=13904040060&code=" + code)).getString("act"));
	}

	/**
	 * Roles: one family per main account; a nickname in use is refused; switching only on a device
	 * the family checked in from; no deleting across families or of the main account.
	 */
	@Test
	public void roleRules() throws Exception {
		Server.start();
		Store.User a = account("13904040070", "pw"), b = account("13904040071", "pw");
		JSONObject added = new JSONObject(post("role/add.jsp", "sid=" + a.sid + "&nick=甲的小号&gender=boy"));
		String role = "" + added.getInt("uid");
		assertEquals(0, new JSONObject(post("role/add.jsp", "sid=&nick=无主小号&gender=boy")).getInt("uid"));
		JSONObject taken = new JSONObject(post("role/add.jsp", "sid=" + b.sid + "&nick=甲的小号&gender=girl"));
		assertEquals(0, taken.getInt("uid"));
		assertEquals("昵称“甲的小号”已被使用", taken.getString("remark"));
		JSONArray list = new JSONArray(get("role/info.jsp?sid=" + Server.store().user(role).sid));
		assertEquals(2, list.length());
		assertEquals(a.uid, list.getJSONObject(0).getString("uid2"));
		assertEquals(1, new JSONArray(get("role/info.jsp?sid=" + b.sid)).length());

		assertEquals("0", new JSONObject(get("role/login.jsp?uid=" + role + "&aid=unseen")).getString("uid"));
		get("block/check.jsp?uid=" + a.uid + "&android_id=dev-a");
		assertEquals(role, new JSONObject(get("role/login.jsp?uid=" + role + "&aid=dev-a")).getString("uid"));

		assertEquals("no", get("role/del.jsp?uid=" + role + "&sid=" + b.sid));
		assertEquals("no", get("role/del.jsp?uid=" + a.uid + "&sid=" + a.sid));
		assertEquals("ok", Server.store().user(role).state);
		assertEquals("ok", get("role/del.jsp?uid=" + role + "&sid=" + a.sid));
		assertEquals("0", new JSONObject(get("role/login.jsp?uid=" + role + "&aid=dev-a")).getString("uid"));
	}

	/** Updates: asked while older than the server's; a postponed version is not asked again, a newer one is. */
	@Test
	public void updateRules() throws Exception {
		Server.start();
		Store.User u = account("13904040080", "pw");
		Object old = Server.store().setConf("version_code", 2);
		try {
			assertEquals("no", new JSONObject(get("update/check.jsp?version_code=2")).getString("update"));
			assertEquals("yes", new JSONObject(get("login/check.jsp?uid=" + u.uid + "&version_code=1")).getString("update"));
			get("update/cancel.jsp?version_code=2&uid=" + u.uid);
			assertEquals("no", new JSONObject(get("login/check.jsp?uid=" + u.uid + "&version_code=1")).getString("update"));
			assertEquals("yes", new JSONObject(get("login/check.jsp?uid=0&version_code=1")).getString("update"));
			Server.store().setConf("version_code", 3);
			assertEquals("yes", new JSONObject(get("login/check.jsp?uid=" + u.uid + "&version_code=1")).getString("update"));
		} finally {
			Server.store().setConf("version_code", old);
		}
	}

	// ---- steps of these tests ----

	static String uid() {
		return new User(RuntimeEnvironment.getApplication()).getUID2();
	}

	/** A start on a device where the account signed in before: the app keeps its session in its cookies. */
	static Phone signedIn(Store.User u) {
		RuntimeEnvironment.getApplication().getSharedPreferences("yunqingsu", Context.MODE_PRIVATE).edit()
				.putString("first", "ok").putString("uid", u.uid).putString("sid", u.sid).putString("role", u.role).commit();
		return new Phone();
	}

	/** An account the server holds with a number and a password (made there, as by an earlier sign-up). */
	static Store.User account(String number, String password) {
		Server.start();
		Store.User u = Server.store().addUser(number);
		u.password = password;
		return u;
	}

	static Store.User role(String nick) {
		return Server.store().users(x -> x.nick.equals(nick)).get(0);
	}

	static void typeCode(Phone phone, String code) {
		for (int i = 0; i < 4; i++) phone.type("c_code_" + (i + 1), code.substring(i, i + 1));
		phone.waitFor(1);
	}

	static void addRole(Phone phone, String nick, String gender) {
		phone.tap("添加角色");
		phone.type("c_nick", nick);
		phone.tap(gender);
		phone.tap("添加");
		phone.waitFor(1.5);
	}

	/** Taps a button in the row of the role list that shows the nickname. */
	static void rowButton(Phone phone, String nick, int button) {
		ListView list = phone.top().findViewById(R.id.listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.nick)).getText().toString().equals(nick)) {
				row.findViewById(button).performClick();
				phone.waitFor(1);
				return;
			}
		}
		throw new AssertionError("no row " + nick);
	}

	/** Waits (up to 40 s) until the app's MQTT client of this user is on the broker. */
	static void connected(Phone phone, String uid) {
		for (int i = 0; i < 40 && !Server.connected(uid); i++) phone.waitFor(1);
		assertTrue(Server.connected(uid));
		phone.waitFor(1);
	}

	static String get(String path) {
		return Steps.http(path, null);
	}

	static String post(String path, String form) {
		return Steps.http(path, form);
	}
}
