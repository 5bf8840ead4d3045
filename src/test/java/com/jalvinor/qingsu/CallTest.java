package com.jalvinor.qingsu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalvinor.qingsu.Steps.http;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.calnozo.Mqtt;
import com.chat.ChatActivity;
import com.chat.ChatFinishActivity;

import tools.Ring;

import phone.Phone;
import phone.Runner;
import server.Server;
import server.Store;

/**
 * Voice calls: the app is one side of the call; test code plays the other side (a
 * counsellor or a caller) over the server's HTTP API and MQTT, as that side's app would.
 */
@RunWith(Runner.class)
public class CallTest {
	static final String ANGEL = "10001";

	@After
	public void closeTheApp() {
		Mqtt.getInstance(RuntimeEnvironment.getApplication()).close();
	}

	/** No balance offers a top-up that stays unpaid; paid through the provider, the call rings the counsellor; a second call while talking is refused, with the offer to hang up. */
	@Test
	public void makeACall() throws Exception {
		Phone phone = newUser();
		Peer angel = new Peer(ANGEL);
		try {
			Store.User me = Server.store().byPhone(number);
			openCall(phone);
			see(phone, "对不起，您的余额不足通话一分钟");
			phone.tap("充值");
			phone.tapId("alipay");
			phone.tap("立即充值");
			phone.waitFor(2);
			see(phone, "支付失败");
			assertEquals(0, me.balance, 0);

			Steps.providerPays();
			phone.tap("立即充值");
			phone.waitFor(2);
			see(phone, "成功支付50元");
			assertEquals(50, me.balance, 0);
			phone.tap("返回");

			phone.tap("语音通话");
			phone.waitFor(1);
			JSONObject call = new JSONObject(angel.await(phone, "\"type\":\"call\""));
			assertEquals(me.uid, call.getString("uid"));
			see(phone, "正在呼叫");
			angel.send(me.uid, "call-ring");
			phone.waitFor(1);
			see(phone, "等待对方接听");

			angel.send(me.uid, "call-answer");
			phone.waitFor(2);
			see(phone, "通话中");
			assertEquals("chat", stored(call.getString("callid")).getString("state"));
			assertEquals(48.5, me.balance, 0.001);

			phone.back();
			phone.tapId("btn_call");
			phone.tap("语音通话");
			see(phone, "您当前正在通话中");
			phone.tap("挂断当前通话");
			angel.await(phone, "hangup");
			see(phone, "通话结束 时长 00:0");
			assertEquals("finish", stored(call.getString("callid")).getString("state"));
		} finally {
			angel.close();
		}
	}

	/** The counsellor is rung, answers, talks and hangs up; a caller's cancel before the answer stops the ringing. */
	@Test
	public void receiveACall() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000001");
		for (int i = 0; i < 10 && !Server.connected(ANGEL); i++) phone.waitFor(0.5);
		Peer caller = caller();
		try {
			Store.User angel = Server.store().user(ANGEL), user = Server.store().user(caller.uid);
			double income = angel.income;
			String callid = dial(caller, ANGEL);
			caller.await(phone, "call-ring");
			assertEquals(ChatActivity.class, phone.top().getClass());
			see(phone, "邀请您语音通话");
			assertTrue(Ring.getInstance(phone.top()).player.isPlaying());
			assertTrue(notices(phone), notices(phone).contains("邀请您语音通话"));

			phone.tap("接听");
			caller.await(phone, "call-answer");
			assertEquals(null, Ring.getInstance(phone.top()).player);
			phone.waitFor(2);
			see(phone, "通话中");
			phone.tap("挂断");
			caller.await(phone, "hangup");
			String end = see(phone, "通话结束 时长 00:0");
			assertFalse(end, end.contains("对此咨询评分"));
			assertEquals("finish", stored(callid).getString("state"));
			assertEquals(18.5, user.balance, 0.001);
			assertEquals(income + 1.5, angel.income, 0.001);

			phone.tap("关闭");
			callid = dial(caller, ANGEL);
			caller.await(phone, "call-ring");
			see(phone, "接听");
			caller.send(ANGEL, "call-cancel");
			http("call_voice/reply.jsp?callid=" + callid + "&uid=" + caller.uid + "&act=cancel&second=0", null);
			phone.waitFor(1);
			assertFalse(phone.top() instanceof ChatActivity);
			assertEquals(null, Ring.getInstance(phone.top()).player);
			assertEquals("cancel", stored(callid).getString("state"));
		} finally {
			caller.close();
		}
	}

	/** A late signal, the caller's cancel that answers the counsellor's refusal, arriving with the next call does not end that call. */
	@Test
	public void aLateCancelLeavesTheNextCallRinging() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000001");
		for (int i = 0; i < 10 && !Server.connected(ANGEL); i++) phone.waitFor(0.5);
		Peer caller = caller();
		try {
			dial(caller, ANGEL);
			caller.await(phone, "call-ring");
			phone.tap("拒绝");
			caller.await(phone, "call-refuse");
			caller.send(ANGEL, "call-cancel");
			String callid = dial(caller, ANGEL);
			Thread.sleep(1000); // both reach the phone before it runs them
			caller.await(phone, "call-ring");
			phone.waitFor(1);
			see(phone, "邀请您语音通话");
			assertEquals("call", stored(callid).getString("state"));
		} finally {
			caller.close();
		}
	}

	/**
	 * The counsellor's side leaves (its hang-up reaches the server, not the app), so the
	 * app's heartbeat ends the call; the end screen shows the duration, the caller rates the call
	 * and reports, and the counsellor's ratings show it.
	 */
	@Test
	public void rateAndReportAfterTheCall() throws Exception {
		Phone phone = newUser();
		Peer angel = new Peer(ANGEL);
		try {
			Store.User me = Server.store().byPhone(number);
			String callid = payAndCall(phone, angel).getString("callid");
			angel.send(me.uid, "call-answer");
			phone.waitFor(2);
			http("call_voice/reply.jsp?callid=" + callid + "&uid=" + ANGEL + "&act=hangup&second=2", null);
			for (int i = 0; i < 20 && !(phone.top() instanceof ChatFinishActivity); i++) phone.waitFor(0.5);
			see(phone, "通话结束 时长 00:1");
			angel.await(phone, "hangup");

			phone.tap("提交评价");
			see(phone, "请选择评分");
			phone.tap("非常满意");
			phone.tap("提交评价");
			phone.waitFor(1);
			see(phone, "评价成功");
			assertTrue(angel.await(phone, "UserCommentActivity?item=chat").contains("'uid':'" + me.uid));
			String list = http("comment/list.jsp?myuid=" + ANGEL + "&uid=" + ANGEL + "&act=receive&item=chat&mode=home&page=1", null);
			assertTrue(list, list.contains("非常满意") && list.contains(me.nick));

			phone.tap("举报");
			phone.tap("提交");
			see(phone, "请选择举报理由");
			phone.tap("确定");
			phone.tap("态度冷淡");
			phone.tap("提交");
			phone.waitFor(1);
			see(phone, "举报成功");
			String reports = Server.store().reports.toString();
			assertTrue(reports, reports.contains("\"reason\":\"态度冷淡,\"") && reports.contains("\"uid2\":\"" + me.uid + "\""));
			String bill = Server.store().bills.get(callid + ".txt");
			assertTrue(bill, bill.contains("call=") && bill.contains("chat=") && bill.contains("hangup="));
		} finally {
			angel.close();
		}
	}

	/** A counsellor's records show the calls taken, the missed one and the talked one with its duration; one is deleted. */
	@Test
	public void callRecords() throws Exception {
		String angel = "10002";
		Phone phone = Steps.signIn(Steps.start(), "13800000002");
		for (int i = 0; i < 10 && !Server.connected(angel); i++) phone.waitFor(0.5);
		Peer caller = caller();
		try {
			String missed = dial(caller, angel);
			caller.await(phone, "call-ring");
			caller.send(angel, "call-cancel");
			http("call_voice/reply.jsp?callid=" + missed + "&uid=" + caller.uid + "&act=cancel&second=0", null);
			phone.waitFor(1);
			dial(caller, angel);
			caller.await(phone, "call-ring");
			phone.tap("接听");
			phone.waitFor(2);
			caller.send(angel, "hangup");
			phone.waitFor(1);
			phone.tap("关闭");

			phone.tap("通话记录");
			see(phone, "未接听");
			String rows = see(phone, "通话 00:0");
			assertTrue(rows, rows.contains("用户" + caller.uid) && rows.contains("次通话"));
			phone.hold("未接听");
			phone.tap("删除该记录");
			phone.waitFor(1);
			assertFalse(phone.screen().contains("未接听"));
			assertTrue(stored(missed).getJSONArray("del").toString().contains(angel));
			phone.tapId("date_picker");
			phone.tap("近3天");
			phone.tapId("c_select");
			phone.waitFor(1);
			rows = see(phone, "通话 00:0");
			assertFalse(rows, rows.contains("未接听"));
		} finally {
			caller.close();
		}
	}

	/** The rules the calls rest on, at the server: who may call whom, what a heartbeat answers, what a balance pays, who may rate. */
	@Test
	public void callRules() throws Exception {
		Server.start();
		Peer caller = caller(), angel = new Peer(ANGEL);
		try {
			Store.User user = Server.store().user(caller.uid);
			JSONObject check = new JSONObject(http("call/check.jsp?uid=" + caller.uid + "&uid2=10003&voice=true&aid=&t=1", null));
			assertEquals("offline", check.getString("res"));
			assertEquals("no", check.getString("create"));
			check = new JSONObject(http("call/check.jsp?uid=" + ANGEL + "&uid2=" + caller.uid + "&voice=true&aid=&t=1", null));
			assertEquals("no", check.getString("res"));

			String callid = dial(caller, ANGEL);
			check = new JSONObject(http("call/check.jsp?uid=10000&uid2=" + ANGEL + "&voice=true&aid=&t=1", null));
			assertEquals("busy", check.getString("res"));
			assertEquals(780, stored(callid).getInt("seconds"));
			assertEquals("ok", http("call_voice/reply.jsp?callid=" + callid + "&uid=" + ANGEL + "&act=answer&second=0", null));
			assertEquals(18.5, user.balance, 0.001);
			assertEquals("ok", http("call_voice/reply.jsp?callid=" + callid + "&uid=" + caller.uid + "&act=chat&second=61", null));
			assertEquals(17, user.balance, 0.001);
			assertEquals("hangup", http("call_voice/reply.jsp?callid=" + callid + "&uid=" + caller.uid + "&act=chat&second=800", null));
			assertEquals(0.5, user.balance, 0.001);
			assertEquals("finish", stored(callid).getString("state"));
			assertEquals("hangup", http("call_voice/reply.jsp?callid=" + callid + "&uid=" + ANGEL + "&act=chat&second=801", null));
			assertEquals("hangup", http("call_voice/reply.jsp?callid=nosuchcall&uid=" + ANGEL + "&act=chat&second=1", null));

			check = new JSONObject(http("call/check.jsp?uid=" + caller.uid + "&uid2=" + ANGEL + "&voice=true&aid=&t=1", null));
			assertEquals("coin", check.getString("res"));
			String order = "out_trade_no=likeliao-" + caller.uid + "-2&total_amount=3&trade_status=";
			assertEquals("fail", http("pay/alipay.notify.jsp", order + "WAIT_BUYER_PAY"));
			http("pay/alipay.notify.jsp", order + "TRADE_SUCCESS");
			http("pay/alipay.notify.jsp", order + "TRADE_SUCCESS");
			assertEquals(3.5, user.balance, 0.001);

			assertEquals("fail", new JSONObject(http("comment/add.chat.jsp?uid=" + ANGEL + "&uid2=" + caller.uid + "&callid=" + callid, "item=chat&score=1&remark=&anon=no")).getString("code"));
			assertEquals("fail", new JSONObject(http("comment/add.chat.jsp?uid=" + caller.uid + "&uid2=" + ANGEL + "&callid=" + callid, "item=chat&score=9&remark=&anon=no")).getString("code"));
			assertEquals("fail", http("report/chat.add.jsp", "uid=" + ANGEL + "&uid2=" + caller.uid + "&reason=&remark=&black=false&type=bad"));
			assertEquals("fail", http("home/calls.del.jsp?sid=" + Server.store().user("10003").sid + "&uid2=" + caller.uid + "&time=" + callid, null));
		} finally {
			caller.close();
			angel.close();
		}
	}

	// ---- the other side, the provider, the steps ----

	/** The server's row of a call (its JSON classes are not the app's: rows are read as text). */
	static JSONObject stored(String callid) throws Exception {
		Object row = Server.store().calls.get(callid);
		return new JSONObject(row.toString());
	}

	/** The texts of the notifications shown. */
	static String notices(Phone phone) {
		String all = "";
		for (Notification n : shadowOf((NotificationManager) phone.top().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			all += n.extras.getString(Notification.EXTRA_TEXT) + "\n";
		}
		return all;
	}

	/** The screen (which takes the toasts shown since the last look) shows text. */
	static String see(Phone phone, String text) {
		String screen = phone.screen();
		assertTrue(screen, screen.contains(text));
		return screen;
	}

	static String number;

	/** A new user signed in through the app: the SMS sign-in of a number with no account, the profile step skipped. */
	static Phone newUser() {
		Phone phone = Steps.start();
		number = "1390000" + (1000 + Server.store().users(u -> true).size());
		Steps.signIn(phone, number);
		phone.back();
		return phone;
	}

	/** From the hall, the counsellor's profile, its call button and the call dialog's voice call. */
	static void openCall(Phone phone) {
		phone.tap("大厅");
		phone.tap("林间晚风");
		phone.tapId("btn_call");
		phone.waitFor(1);
		phone.tap("语音通话");
		phone.waitFor(1);
	}

	/** From the hall: the call dialog's top-up, paid through the provider, then the voice call; the counsellor's side gets it. */
	static JSONObject payAndCall(Phone phone, Peer angel) throws Exception {
		openCall(phone);
		Steps.providerPays();
		phone.tap("充值");
		phone.tapId("alipay");
		phone.tap("立即充值");
		phone.waitFor(2);
		phone.tap("返回");
		phone.tap("语音通话");
		return new JSONObject(angel.await(phone, "\"type\":\"call\""));
	}

	/** A caller played over HTTP, as its app would: a new account signed in by SMS code, 20 yuan paid through the provider, its MQTT client. */
	static Peer caller() throws Exception {
		String number = "1390000" + (1000 + Server.store().users(u -> true).size());
		http("code/sms.jsp?phone=" + number, null);
		String uid = new JSONObject(http("login/login.code.jsp?phone=" + number + "&code=" + Server.smsCode(number), null)).getString("uid");
		http("pay/alipay.notify.jsp", "out_trade_no=likeliao-" + uid + "-1&total_amount=20&trade_status=TRADE_SUCCESS");
		return new Peer(uid);
	}

	/** The caller's call dialog and call service: check.jsp creates the call, the heartbeat's act=call has the counsellor rung. */
	static String dial(Peer caller, String angel) throws Exception {
		caller.got.clear();
		JSONObject check = new JSONObject(http("call/check.jsp?uid=" + caller.uid + "&uid2=" + angel + "&voice=true&aid=&t=1", null));
		assertEquals(check.toString(), "ok", check.getString("res"));
		String callid = check.getString("callid");
		assertEquals("ok", http("call_voice/reply.jsp?callid=" + callid + "&uid=" + caller.uid + "&act=call&second=0", null));
		return callid;
	}

	/** The other side's MQTT client, subscribed to its own topic as its app is (client id id_<uid>_...). */
	static class Peer implements MqttCallback {
		final String uid;
		final MqttClient client;
		final List<String> got = new CopyOnWriteArrayList<>();

		Peer(String uid) throws Exception {
			this.uid = uid;
			client = new MqttClient(Server.MQTT, "id_" + uid + "_" + System.nanoTime(), new MemoryPersistence());
			client.setCallback(this);
			client.connect();
			client.subscribe("y" + uid, 1);
		}

		void send(String to, String text) throws Exception {
			client.publish("y" + to, text.getBytes(UTF_8), 2, false);
		}

		/** Lets the app run until a message containing part has come; takes it. */
		String await(Phone phone, String part) {
			for (int i = 0; i < 20; i++) {
				for (String m : got) {
					if (m.contains(part)) {
						got.remove(m);
						return m;
					}
				}
				phone.waitFor(0.5);
			}
			throw new AssertionError("no message with " + part + " among " + got);
		}

		void close() throws Exception {
			client.disconnect();
			client.close();
		}

		public void messageArrived(String topic, MqttMessage message) {
			got.add(new String(message.getPayload(), UTF_8));
		}

		public void connectionLost(Throwable cause) {
		}

		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}
}
