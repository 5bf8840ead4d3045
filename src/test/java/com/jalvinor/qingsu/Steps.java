package com.jalvinor.qingsu;

import phone.Phone;
import server.Server;

/** Steps the job tests share: the first run's agreement, and signing in by SMS code. */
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
}
