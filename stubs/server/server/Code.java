package server;

import java.security.SecureRandom;

/**
 * code/sms.jsp: makes a 4-digit code for a phone. There is no SMS gateway: the code is printed
 * to the log and kept (Server.smsCode) until login/login.code.jsp uses it.
 */
class Code {
	static final SecureRandom random = new SecureRandom();

	static void register() {
		Server.route("code/sms.jsp", Code::sms);
	}

	static String sms(Req q) throws Exception {
		String phone = q.get("phone");
		if (!phone.matches("1\\d{10}")) return Server.json("text", "手机号不正确", "code", "").toString();
		String code = String.format("%04d", random.nextInt(10000));
		Server.store().setCode(phone, code);
		System.out.println("[server] sms to " + phone + ": code " + code);
		return Server.json("text", "验证码已发送至 " + phone, "code", "").toString();
	}
}
