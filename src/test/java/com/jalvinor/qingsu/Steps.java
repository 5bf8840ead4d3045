package com.jalvinor.qingsu;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.alipay.sdk.app.PayTask;

import phone.Phone;
import server.Server;

/** Steps the job tests share: the first run's agreement, signing in by SMS code, the server's API and the payment provider. */
public class Steps {
	/** A phone on which the app has started and the agreement is accepted: the hall shows. */
	public static Phone start() {
		Phone phone = new Phone();
		phone.tap("同意");
		phone.waitFor(2);
		return phone;
	}

	/** Signs in from the home tab with the code the server "sent" to that number. */
	public static Phone signIn(Phone phone, String number) {
		phone.tap("我的");
		phone.tap("未登录，点击登录");
		phone.type("c_phone", number);
		phone.tapId("c_agree");
		phone.tap("获取验证码");
		String code = Server.smsCode(number);
		for (int i = 0; i < 4; i++) phone.type("c_code_" + (i + 1), code.substring(i, i + 1));
		phone.waitFor(2);
		return phone;
	}

	/**
	 * Signs up a new number by SMS code and keeps the profile RegistFileActivity suggests
	 * (nickname 用户<uid>): the new account's home tab shows.
	 */
	public static Phone signUp(Phone phone, String number) {
		signIn(phone, number);
		phone.tap("完成");
		phone.waitFor(3);
		return phone;
	}

	/** Test code plays Alipay: it tells the server's notify URL that the order is paid, then answers paid. */
	public static void providerPays() {
		PayTask.provider = orderInfo -> {
			Map<String, String> order = new HashMap<>();
			for (String kv : orderInfo.split("&")) {
				int eq = kv.indexOf('=');
				order.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
			try {
				JSONObject biz = new JSONObject(order.get("biz_content"));
				http(order.get("notify_url") + "?out_trade_no=" + biz.getString("out_trade_no")
						+ "&trade_status=TRADE_SUCCESS&total_amount=" + biz.getString("total_amount"), null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Map<String, String> result = new HashMap<>();
			result.put("resultStatus", "9000");
			result.put("result", "");
			result.put("memo", "");
			return result;
		};
	}

	/** A GET (form null) or form POST to the server (a path under its API, or a whole URL); the body answered. */
	public static String http(String url, String form) {
		Server.start();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : Server.API + url).openConnection();
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
