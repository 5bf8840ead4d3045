package server;

import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * pay/*: the keys the Alipay path signs its order with, and the provider's notification that an
 * order is paid, which alone credits a balance: the uid and amount of the order (out_trade_no
 * "likeliao-<uid>-<ms>", total_amount), once per order.
 */
class Pay {
	static String key;

	static void register() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		key = Base64.getEncoder().encodeToString(g.generateKeyPair().getPrivate().getEncoded());
		Server.route("pay/alipay.info.jsp", Pay::alipayInfo);
		Server.route("pay/alipay.notify.jsp", Pay::alipayNotify);
	}

	static String alipayInfo(Req q) throws Exception {
		return Server.json("appid", "qingsu", "pid", "qingsu", "rsa2_private", key,
				"notify_url", Server.API + "pay/alipay.notify.jsp", "return_url", "").toString();
	}

	/** The provider's notification: "success" tells it to stop resending. */
	static String alipayNotify(Req q) throws Exception {
		Store s = Server.store();
		String order = q.get("out_trade_no");
		String[] part = order.split("-");
		if (!q.get("trade_status").equals("TRADE_SUCCESS") || part.length != 3) return "fail";
		double fee;
		try {
			fee = Double.parseDouble(q.get("total_amount"));
		} catch (NumberFormatException e) {
			return "fail";
		}
		synchronized (s) {
			Store.User u = s.user(part[1]);
			if (u == null || fee <= 0) return "fail";
			if (s.paid.add(order)) u.balance = Math.round((u.balance + fee) * 100) / 100.0;
		}
		return "success";
	}
}
