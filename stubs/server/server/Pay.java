package server;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Money: recharge (pay/*), refunds, the balance and income records (home/record, income,
 * withdraws), withdrawals (withdraw/*) and the withdrawal account (file/account.*). The payment
 * providers are not rebuilt: the app's Alipay stand-in answers unpaid, and a balance grows only
 * when the provider's notify (pay/alipay.notify.jsp) reports an order paid.
 */
class Pay {
	static KeyPair alipayKey;

	static void register() {
		Server.route("pay/sum.jsp", Pay::sum);
		Server.route("pay/wx.jsp", Pay::wx);
		Server.route("pay/fail.jsp", Pay::fail);
		Server.route("pay/alipay.info.jsp", Pay::alipayInfo);
		Server.route("pay/alipay.notify.jsp", Pay::alipayNotify);
		Server.route("pay/refund.info.jsp", Pay::refundInfo);
		Server.route("pay/refund.wx.jsp", q -> refund(q, "wx"));
		Server.route("pay/refund.alipay.jsp", q -> refund(q, "alipay"));
		Server.route("home/record.jsp", Pay::records);
		Server.route("home/income.jsp", Pay::incomes);
		Server.route("home/withdraws.jsp", Pay::withdraws);
		Server.route("withdraw/info.jsp", Pay::withdrawInfo);
		Server.route("withdraw/add.jsp", Pay::withdraw);
		Server.route("withdraw/account.check.jsp", Pay::accountCheck);
		Server.route("file/account.get.jsp", Pay::accountGet);
		Server.route("file/account.set.jsp", Pay::accountSet);
	}

	/* The two ways money moves; callers hold the store's lock. */

	/** Moves a user's balance by num (a recharge, a refund, a gift, a call) and records it. */
	static JSONObject charge(Store.User u, double num, String name, String remark, String trade) throws Exception {
		Store s = Server.store();
		u.balance = cents(u.balance + num);
		JSONObject row = Server.json("uid", u.uid, "name", name, "num", Home.money(num), "sum", Home.money(u.balance),
				"remark", remark, "time", Server.time(System.currentTimeMillis()), "trade", trade);
		s.records.add(row);
		return row;
	}

	/** Moves a user's income by num (a gift or a call received, a withdrawal) and records it. */
	static JSONObject earn(Store.User u, double num, String name, String remark) throws Exception {
		Store s = Server.store();
		u.income = cents(u.income + num);
		JSONObject row = Server.json("uid", u.uid, "name", name, "num", Home.money(num), "sum", Home.money(u.income),
				"remark", remark, "time", Server.time(System.currentTimeMillis()));
		s.incomes.add(row);
		return row;
	}

	static double cents(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static double number(String v) {
		try {
			return cents(Double.parseDouble(v.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/* Recharge. */

	/** The balance (PayActivity asks and reads nothing back). */
	static String sum(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		return Server.json("sum", Home.money(u == null ? 0 : u.balance)).toString();
	}

	/** WeChat Pay's merchant settings: no merchant is set up here, so its order server refuses the order. */
	static String wx(Req q) throws Exception {
		return Server.json("app_id", "", "mch_id", "", "api_key", "", "notify_url", "").toString();
	}

	/** The page the app opens in the browser when WeChat Pay made no order. */
	static String fail(Req q) {
		return "<html><head><meta charset='utf-8'><title>支付未完成</title></head><body><h3>支付未完成</h3><p>本次充值"
				+ Server.decode(q.get("fee")).replace("<", "&lt;") + "元没有支付成功，余额没有变动。请返回应用重新充值，或换用其他支付方式。</p></body></html>";
	}

	/** Alipay's app settings: the key the app signs its order with, and where the provider reports it paid. */
	static String alipayInfo(Req q) throws Exception {
		synchronized (Pay.class) {
			if (alipayKey == null) {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048);
				alipayKey = g.generateKeyPair();
			}
		}
		return Server.json("appid", "local", "pid", "local",
				"rsa2_private", Base64.getEncoder().encodeToString(alipayKey.getPrivate().getEncoded()),
				"notify_url", Server.API + "pay/alipay.notify.jsp", "return_url", "").toString();
	}

	/**
	 * The provider's notify: out_trade_no (likeliao-uid-millis as the app makes it), trade_status,
	 * total_amount. A paid order credits its user's balance by its amount, once.
	 */
	static String alipayNotify(Req q) throws Exception {
		Store s = Server.store();
		String trade = q.get("out_trade_no");
		String[] parts = trade.split("-");
		String status = q.get("trade_status");
		double num = number(q.get("total_amount"));
		if (!status.equals("TRADE_SUCCESS") && !status.equals("TRADE_FINISHED")) return "fail";
		synchronized (s) {
			if (s.orders.containsKey(trade)) return "success";
			Store.User u = parts.length == 3 ? s.user(parts[1]) : null;
			if (u == null || num <= 0) return "fail";
			s.orders.put(trade, Server.json("uid", u.uid, "num", num, "way", "alipay", "refunded", 0.0));
			charge(u, num, "充值", "支付宝充值" + Home.money(num) + "元", trade);
		}
		return "success";
	}

	/* Refunds: what is left of a recharge, up to the balance, goes back the way it came. */

	static double refundable(JSONObject order, Store.User u) {
		return Math.max(0, Math.min(cents(order.optDouble("num") - order.optDouble("refunded")), u.balance));
	}

	static JSONObject order(Store s, String trade, Store.User u) {
		JSONObject o = s.orders.get(trade);
		return o == null || u == null || !o.optString("uid").equals(u.uid) ? null : o;
	}

	static String refundInfo(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.user(q.get("uid"));
			JSONObject o = order(s, q.get("trade"), u);
			if (o == null) return Server.json("text", Server.enc("没有找到这笔充值订单"), "refund2", "0", "num", 0, "way", "").toString();
			double left = refundable(o, u);
			String text = "充值金额：" + Home.money(o.optDouble("num")) + "元<br>已退款：" + Home.money(o.optDouble("refunded"))
					+ "元<br>可退金额：" + Home.money(left) + "元（已消费的部分不能退）<br>退款将原路退回" + (o.optString("way").equals("wx") ? "微信" : "支付宝");
			return Server.json("text", Server.enc(text), "refund2", Home.money(left), "num", o.optDouble("num"), "way", o.optString("way")).toString();
		}
	}

	/** refund_fee in cents; refused while the user is in a paid chat, or above what can be refunded. */
	static String refund(Req q, String way) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		double num = cents(q.num("refund_fee", 0) / 100.0);
		synchronized (s) {
			Store.User u = s.user(uid);
			JSONObject o = order(s, q.get("trade"), u);
			if (o == null || !o.optString("way").equals(way)) return Server.json("text", "没有找到这笔充值订单", "code", "none").toString();
			if (s.chats.stream().anyMatch(c -> c.optString("uid").equals(uid))) {
				return Server.json("text", "正在对话中，请结束对话后再申请退款", "code", "chatting").toString();
			}
			if (num <= 0 || num > refundable(o, u)) {
				return Server.json("text", "退款金额超出可退金额" + Home.money(refundable(o, u)) + "元", "code", "more").toString();
			}
			o.put("refunded", cents(o.optDouble("refunded") + num));
			charge(u, -num, "退款", "充值订单退款，原路退回", "");
		}
		return Server.json("text", "退款申请已受理，" + Home.money(num) + "元将原路退回", "code", "ok").toString();
	}

	/* The lists. */

	/** Newest first; a recharge with something left to refund shows the refund button (refund "0"). */
	static String records(Req q) throws Exception {
		Store s = Server.store();
		List<JSONObject> rows = new ArrayList<>();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			String uid = u == null ? "" : u.uid;
			for (JSONObject r : s.rows(s.records, r -> r.optString("uid").equals(uid))) {
				JSONObject o = order(s, r.optString("trade"), u);
				rows.add(0, new JSONObject(r.toString()).put("refund", o != null && refundable(o, u) > 0 ? "0" : "-1"));
			}
		}
		return Server.page(rows, q, 20);
	}

	static String incomes(Req q) throws Exception {
		return mine(q, Server.store().incomes);
	}

	static String withdraws(Req q) throws Exception {
		return mine(q, Server.store().withdraws);
	}

	static String mine(Req q, List<JSONObject> list) throws Exception {
		Store s = Server.store();
		Store.User u = s.bySid(q.get("sid"));
		String uid = u == null ? "" : u.uid;
		List<JSONObject> rows = s.rows(list, r -> r.optString("uid").equals(uid));
		Collections.reverse(rows);
		return Server.page(rows, q, 20);
	}

	/* Withdrawal. */

	static String accountText(JSONObject a) {
		if (a == null) return "";
		return a.optString("pay").equals("微信") ? "微信 " + a.optString("wx_nick") + "（" + a.optString("name") + "）"
				: "支付宝 " + a.optString("account") + "（" + a.optString("name") + "）";
	}

	static String withdrawInfo(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			return Server.json("income", Home.money(u == null ? 0 : u.income),
					"account", u == null ? "" : accountText(s.accounts.get(u.uid)),
					"remark", Server.enc("提现金额不能超过可提现收入，申请后1-3个工作日到账。")).toString();
		}
	}

	/** A request within the income is recorded (the income is held for it); above it, refused. */
	static String withdraw(Req q) throws Exception {
		Store s = Server.store();
		double num = number(q.get("num"));
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			if (u == null) return answer("login", "请先登录");
			JSONObject a = s.accounts.get(u.uid);
			if (a == null) return answer("account", "请先设置提现账户");
			if (num <= 0) return answer("num", "请输入正确的提现金额");
			if (num > u.income) return answer("more", "提现金额不能超过可提现收入" + Home.money(u.income) + "元");
			earn(u, -num, "提现", "提现到" + accountText(a));
			s.withdraws.add(Server.json("uid", u.uid, "num", Home.money(num), "account", accountText(a), "state", "审核中",
					"time", Server.time(System.currentTimeMillis())));
		}
		return answer("ok", "提现申请已提交，" + Home.money(num) + "元将在1-3个工作日到账");
	}

	static String answer(String res, String remark) throws Exception {
		return Server.json("res", res, "remark", remark).toString();
	}

	/* The withdrawal account. */

	/** Why an account can't be kept, or null: a real name, the account for its way, not another user's. */
	static String refuse(Store s, Store.User u, Req q) {
		if (u == null) return "请先登录";
		String pay = q.get("pay");
		String key = pay.equals("微信") ? "openid" : "account";
		String value = q.get(key).trim();
		if (!pay.equals("支付宝") && !pay.equals("微信")) return "请选择提现方式";
		if (q.get("name").trim().equals("")) return "请填写真实姓名";
		if (value.equals("")) return pay.equals("微信") ? "请先用微信登录获取提现账户" : "请填写提现账号";
		for (String uid : s.accounts.keySet()) {
			JSONObject a = s.accounts.get(uid);
			if (!uid.equals(u.uid) && a.optString("pay").equals(pay) && a.optString(key).equals(value)) return "该账户已被其他用户绑定";
		}
		return null;
	}

	static String accountCheck(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			String why = refuse(s, s.bySid(q.get("sid")), q);
			return why == null ? answer("success", "提现账户验证通过") : answer("refuse", why);
		}
	}

	static String accountGet(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			JSONObject a = u == null ? null : s.accounts.get(u.uid);
			return a != null ? a.toString()
					: Server.json("pay", "支付宝", "account", "", "name", "", "openid", "", "wx_nick", "", "wx_head", "").toString();
		}
	}

	static String accountSet(Req q) throws Exception {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			String why = refuse(s, u, q);
			if (why != null) return why;
			s.accounts.put(u.uid, Server.json("pay", q.get("pay"), "account", q.get("account").trim(), "name", q.get("name").trim(),
					"openid", q.get("openid"), "wx_nick", q.get("wx_nick"), "wx_head", q.get("wx_head")));
		}
		return "ok";
	}
}
