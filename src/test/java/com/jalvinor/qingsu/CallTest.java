package com.jalvinor.qingsu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import com.alipay.sdk.app.PayTask;
import com.calnozo.Mqtt;
import com.chat.ChatService;

import phone.Phone;
import phone.Runner;
import server.Server;
import server.Store;

/**
 * J36-J39, voice calls: the app is one side of the call; test code plays the other side (a
 * counsellor or a caller) over the server's HTTP API and MQTT, as that side's app would.
 */
@RunWith(Runner.class)
public class CallTest {
	static final String ANGEL = "10001";

	@After
	public void closeTheApp() {
		Mqtt.getInstance(RuntimeEnvironment.getApplication()).close();
	}

	/** J36: no balance offers a top-up that stays unpaid; paid through the provider, the call rings the counsellor; a second call is refused. */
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

			PayTask.provider = CallTest::provider;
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

			phone.back();
			phone.tapId("btn_call");
			phone.tap("语音通话");
			see(phone, "您当前正在通话中");
			phone.tap("挂断当前通话");
			angel.await(phone, "call-cancel");
			phone.waitFor(1);
			assertEquals("cancel", stored(call.getString("callid")).getString("state"));
			System.out.println(phone.screen());
		} finally {
			angel.close();
		}
	}

	// ---- the other side, the provider, the steps ----

	/** The server's row of a call (its JSON classes are not the app's: rows are read as text). */
	static JSONObject stored(String callid) throws Exception {
		Object row = Server.store().calls.get(callid);
		return new JSONObject(row.toString());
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

	/** Plays Alipay: tells the server's notify_url the order in orderInfo is paid, as the provider does, then answers paid. */
	static Map<String, String> provider(String orderInfo) {
		Map<String, String> p = new HashMap<>();
		for (String kv : orderInfo.split("&")) {
			String[] x = kv.split("=", 2);
			p.put(x[0], URLDecoder.decode(x[1], UTF_8));
		}
		try {
			JSONObject biz = new JSONObject(p.get("biz_content"));
			http(p.get("notify_url"), "out_trade_no=" + biz.getString("out_trade_no") + "&total_amount="
					+ biz.getString("total_amount") + "&trade_status=TRADE_SUCCESS");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", "9000");
		return result;
	}

	/** GET (form null) or POST a form, as the app's HTTP calls do; the body. */
	static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : Server.API + url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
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
