/*
 * Receives HMS push messages and new tokens. Each message first runs Mqtt's wake-up and check. It
 * then drops "online", call-type messages and anything sent 60 s or more ago, and shows the rest
 * after 2 s. A new token goes to Huawei.updateToken.
 */
package com.melvirex;

import android.os.Handler;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.calnozo.Mqtt;
import com.calnozo.MqttList;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.User;

public class HuaweiService extends HmsMessageService {

	User user;

	@Override
	public void onMessageReceived(final RemoteMessage message) {

		Mqtt.getInstance(HuaweiService.this).wakeUpAndUnlock();
		user = new User(HuaweiService.this);
		user.setCookie("mqtt_stop",null);
		Mqtt.getInstance(HuaweiService.this).check();

		final String data = message.getData();
		MyLog.show("push-data:" + data);

		boolean b = false;
		if (data.equals("online")) {
			return;
		}
		try {
			JSONObject json1 = new JSONObject(data);
			// Data that is not JSON, or has no type, leaves b false and goes on.
			b = json1.getString("type").equals("call");

		} catch (JSONException e) {

		}
		if (b) {
			MyLog.show("push-data:call-return");
			return;
		}
		long diff = System.currentTimeMillis() - message.getSentTime();
		if (diff >= 1000 * 60) {//离现在的时间达到60秒的直接过滤
			return;
		}

		MyLog.show("mydata:time" + diff);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				showMsg(data);
			}
		}, 2000);

	}

	public void showMsg(String data) {
		String str = "";
		try {
			JSONObject json2 = new JSONObject(data);
			// The shown text is the "str" field or the whole data. Data that is not JSON throws
			// here and is neither shown nor listed.
			if (json2.has("str")) {
				str = json2.getString("str");
			} else {
				str = data;
			}
			Mqtt.getInstance(HuaweiService.this).Msg(str);
			MqttList.getInstance(HuaweiService.this).add("push", data);
		} catch (JSONException e) {

		}
	}

	@Override
	public void onNewToken(String token) {
		MyLog.show(token);
		MyLog.show("token-new:" + token);

		Huawei.getInstance(HuaweiService.this).updateToken(token);
	}
}
