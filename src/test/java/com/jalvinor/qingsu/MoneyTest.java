package com.jalvinor.qingsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalvinor.qingsu.Steps.http;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.alipay.sdk.app.PayTask;
import com.jalvinor.qingsu.wxapi.WXRedirectActivity;
import com.ralvatia.MsgActivity;

import phone.Phone;
import phone.Runner;
import server.Server;
import server.Store;

/** Recharge, gifts, records and refunds, income and withdrawal, the withdrawal account. */
@RunWith(Runner.class)
public class MoneyTest {

	@After
	public void noProvider() {
		PayTask.provider = null;
	}

	/** Another user, as its app would be: signed in over HTTP, and topped up by the provider's notify. */
	static String otherUser(String phone, int yuan) throws Exception {
		JSONObject u = new JSONObject(http("login/login.do.jsp?phone=" + phone + "&password=123456", null));
		paid(u.getString("uid"), yuan);
		return u.getString("sid");
	}

	/** Test code as the provider: an order of the user's, paid. */
	static String paid(String uid, int yuan) {
		return http("pay/alipay.notify.jsp?out_trade_no=likeliao-" + uid + "-" + System.nanoTime()
				+ "&trade_status=TRADE_SUCCESS&total_amount=" + yuan, null);
	}

	static String gift(String sid, String uid2, String file, String anon, String msg) {
		return http("gift/send.jsp", "sid=" + sid + "&uid2=" + uid2 + "&file=" + file + "&anon=" + anon + "&msg=" + msg + "&id=" + System.nanoTime());
	}

	static Phone signIn(String number) {
		return Steps.signIn(Steps.start(), number);
	}

	static String money(double v) {
		return v == Math.floor(v) ? "" + (long) v : String.format("%.2f", v);
	}

	static Store.User user(String uid) {
		return Server.store().user(uid);
	}

	/** The server's rows, as text (they are the server's own JSON objects, outside the app's sandbox). */
	static String rows(java.util.List<?> list, String uid) {
		StringBuilder b = new StringBuilder();
		synchronized (Server.store()) {
			for (Object o : list) if (o.toString().contains("\"uid\":\"" + uid + "\"")) b.append(o).append('\n');
		}
		return b.toString();
	}

	@Test
	public void rechargeEndsUnpaidEachWayUntilTheProviderPays() {
		Phone phone = signIn("13800000005");
		double before = user("10005").balance;
		phone.tap("充值");
		phone.tap("立即充值");
		assertTrue(phone.screen().contains("您还未安装微信"));
		phone.tap("支付宝支付");
		phone.tap("其他金额");
		phone.tap("立即充值");
		assertTrue(phone.screen().contains("toast: 请输入充值金额"));
		phone.tap("20元");
		phone.tap("立即充值");
		phone.waitFor(1);
		assertTrue(phone.screen().contains("toast: 支付失败"));
		assertEquals(before, user("10005").balance, 0.001);

		Steps.providerPays();
		phone.tap("立即充值");
		phone.waitFor(1);
		assertTrue(phone.screen().contains("成功支付20元"));
		assertEquals(before + 20, user("10005").balance, 0.001);
		phone.tap("返回");
		assertEquals(money(before + 20), ((com.my.MyMenuLong) phone.top().findViewById(R.id.home_bean)).text.getText().toString());
		phone.tap("钻石");
		String records = phone.screen();
		assertTrue(records, records.contains("支付宝充值20元") && records.contains("+20"));
	}

	@Test
	public void giftsGoFromProfileAndFeedAndTheChatOffersThem() {
		Phone phone = signIn("13800000004");
		double balance = user("10004").balance, income = user("10001").income;
		phone.tap("大厅");
		phone.tap("林间晚风");
		phone.tap("送礼物");
		phone.tap("星星");
		phone.tap("赠送");
		assertTrue(phone.screen().contains("对不起，您的余额不足"));
		phone.tap("充值");
		assertEquals(PayActivity.class, phone.top().getClass());
		phone.back();
		paid("10004", 20);

		phone.tap("奶茶");
		phone.type("c_msg", "谢谢倾听");
		phone.tap("赠送");
		assertTrue(phone.screen().contains("toast: 赠送成功"));
		phone.tap("礼物");
		phone.tap("赠送礼物");
		phone.tap("抱抱");
		phone.tap("赠送");
		assertTrue(phone.screen().contains("toast: 赠送成功"));
		assertEquals(balance + 20 - 15, user("10004").balance, 0.001);
		assertEquals(income + 15, user("10001").income, 0.001);
		String sent = rows(Server.store().msgs, "10004");
		assertTrue(sent, sent.contains("\"type\":\"gift\"") && sent.contains("谢谢倾听") && sent.contains("hug.png") && sent.contains("\"uid2\":\"10001\""));

		phone.back();
		phone.tap("私信");
		phone.tap("＋");
		phone.tapId("menu_gift");
		assertEquals(MsgActivity.class, phone.top().getClass());
		assertTrue(phone.screen().contains("选择礼物"));
	}

	@Test
	public void giftsReceivedListWhatWasSentNewestFirst() throws Exception {
		String sid = otherUser("13800000003", 6);
		assertTrue(gift(sid, "10002", "rose.png", "no", "加油").contains("\"ok\""));
		assertTrue(gift(sid, "10002", "tea.png", "yes", "").contains("\"ok\""));
		Phone phone = signIn("13800000001");
		phone.tap("大厅");
		phone.tap("山木");
		phone.tap("礼物");
		String list = phone.screen();
		assertEquals(FeedActivity.class, phone.top().getClass());
		int tea = list.indexOf("收到了礼物奶茶"), rose = list.indexOf("收到了礼物玫瑰");
		assertTrue(list, tea >= 0 && rose > tea);
		assertTrue(list, list.substring(tea, rose).contains("匿名") && list.substring(rose).contains("小满") && list.contains("加油"));
	}

	@Test
	public void recordsListRechargeAndSpendingAndARefundIsRequested() throws Exception {
		paid("10000", 30);
		String sid = user("10000").sid;
		gift(sid, "10005", "tea.png", "no", "");
		double balance = user("10000").balance;
		Phone phone = signIn("13800000000");
		phone.tap("钻石");
		String records = phone.screen();
		int spent = records.indexOf("送给一盏灯「奶茶」");
		assertTrue(records, spent >= 0 && spent < records.indexOf("支付宝充值30元") && records.contains("-5"));

		phone.tap("申请退款");
		assertTrue(phone.screen().contains("充值金额：30元"));
		phone.type("c_refund", "31");
		phone.tap("提交");
		assertTrue(phone.screen().contains("toast: 申请失败"));
		phone.type("c_refund", "10");
		phone.tap("提交");
		assertTrue(phone.screen().contains("toast: 退款申请已受理，10元将原路退回"));
		assertEquals(balance - 10, user("10000").balance, 0.001);
		phone.back();
		phone.back();
		phone.tap("钻石");
		assertTrue(phone.screen().contains("充值订单退款，原路退回"));
		// An amount in cents is refunded whole, not a cent short.
		paid("10000", 5);
		phone.back();
		phone.tap("钻石");
		phone.tap("申请退款");
		assertTrue(phone.screen().contains("充值金额：5元"));
		phone.type("c_refund", "4.35");
		phone.tap("提交");
		assertTrue(phone.screen().contains("toast: 退款申请已受理，4.35元将原路退回"));
	}

	@Test
	public void aCounsellorSeesIncomeAndWithdrawsWithinIt() throws Exception {
		String sid = otherUser("13800000003", 11);
		gift(sid, "10002", "hug.png", "no", "");
		gift(sid, "10002", "rose.png", "no", "");
		http("file/account.set.jsp", "sid=" + user("10002").sid + "&pay=支付宝&account=mu@example.com&name=山木&openid=&wx_nick=&wx_head=");
		double income = user("10002").income;

		Phone phone = signIn("13800000002");
		assertTrue(phone.screen().contains("收益\n" + money(income)));
		phone.tap("收益");
		String list = phone.screen();
		assertTrue(list, list.contains("小满送的「抱抱」") && list.contains("小满送的「玫瑰」") && list.contains("+10"));
		phone.tapId("title_button");
		assertTrue(phone.screen().contains("支付宝 mu@example.com（山木）"));
		phone.type("c_num", "" + ((int) income + 1));
		phone.tap("申请提现");
		assertTrue(phone.screen().contains("toast: 提现金额不能超过可提现收入"));
		phone.type("c_num", "5");
		phone.tap("申请提现");
		assertTrue(phone.screen().contains("toast: 提现申请已提交，5元"));
		assertEquals(income - 5, user("10002").income, 0.001);
		phone.back();
		phone.tap("提现记录");
		assertTrue(phone.screen().contains("提现 5元\n审核中"));
	}

	@Test
	public void theWithdrawalAccountNeedsANameAndIsKept() throws Exception {
		Phone phone = signIn("13800000005");
		phone.tap("提现");
		phone.tap("未设置，点击设置");
		phone.type("c_account", "13800000005");
		phone.tapId("submit");
		assertTrue(phone.screen().contains("toast: 请填写真实姓名"));
		assertNull(Server.store().accounts.get("10005"));
		phone.type("c_name", "一盏灯");
		phone.tapId("submit");
		phone.waitFor(1);
		assertTrue(String.valueOf(Server.store().accounts.get("10005")).contains("\"account\":\"13800000005\""));
		phone.back();
		assertTrue(phone.screen().contains("支付宝 13800000005（一盏灯）"));

		phone.tap("支付宝 13800000005（一盏灯）");
		phone.tap("微信");
		phone.tap("微信登录");
		assertEquals(WXRedirectActivity.class, phone.top().getClass());
		assertEquals("wx-local", new tools.User(phone.top()).getCookie2("appid"));
	}

	@Test
	public void theServerRefusesWhatTheRulesDoNotAllow() throws Exception {
		// The notify credits only a paid order, and each order once.
		String trade = "likeliao-10003-" + System.nanoTime();
		double before = user("10003").balance;
		assertEquals("fail", http("pay/alipay.notify.jsp?out_trade_no=" + trade + "&trade_status=WAIT_BUYER_PAY&total_amount=9", null));
		assertEquals("success", http("pay/alipay.notify.jsp?out_trade_no=" + trade + "&trade_status=TRADE_SUCCESS&total_amount=9", null));
		assertEquals("success", http("pay/alipay.notify.jsp?out_trade_no=" + trade + "&trade_status=TRADE_SUCCESS&total_amount=9", null));
		assertEquals("fail", http("pay/alipay.notify.jsp?out_trade_no=likeliao-99999-1&trade_status=TRADE_SUCCESS&total_amount=9", null));
		assertEquals(before + 9, user("10003").balance, 0.001);

		http("code/sms.jsp?phone=13900000008", null);
		JSONObject fresh = new JSONObject(http("login/login.code.jsp?phone=13900000008&code=" + Server.smsCode("13900000008"), null));
		String sid = fresh.getString("sid"), uid = fresh.getString("uid");
		assertTrue(gift(sid, "10001", "rose.png", "no", "").contains("\"less\""));
		assertTrue(gift(sid, uid, "rose.png", "no", "").contains("\"self\""));
		assertTrue(gift(sid, "10001", "none.png", "no", "").contains("\"none\""));
		assertEquals("[]", http("home/record.jsp?sid=" + sid + "&act=&page=1", null));

		assertTrue(http("pay/refund.alipay.jsp?uid=" + uid + "&trade=" + trade + "&total_fee=900&refund_fee=100", null).contains("\"none\""));
		String mine = "likeliao-" + uid + "-" + System.nanoTime();
		http("pay/alipay.notify.jsp?out_trade_no=" + mine + "&trade_status=TRADE_SUCCESS&total_amount=3", null);
		gift(sid, "10001", "rose.png", "no", "");
		assertTrue(http("pay/refund.alipay.jsp?uid=" + uid + "&trade=" + mine + "&total_fee=300&refund_fee=300", null).contains("\"more\""));
		assertTrue(http("pay/refund.wx.jsp?uid=" + uid + "&trade=" + mine + "&total_fee=300&refund_fee=100", null).contains("\"none\""));

		assertEquals("account", new JSONObject(http("withdraw/add.jsp", "sid=" + sid + "&num=1")).getString("res"));
		String set = "&pay=支付宝&account=xm@example.com&name=小满&openid=&wx_nick=&wx_head=";
		assertEquals("ok", http("file/account.set.jsp", "sid=" + user("10003").sid + set));
		assertEquals("refuse", new JSONObject(http("withdraw/account.check.jsp", "sid=" + sid + set)).getString("res"));
		assertEquals("refuse", new JSONObject(http("withdraw/account.check.jsp", "sid=" + sid + set.replace("xm@", "me@").replace("小满", ""))).getString("res"));
		assertEquals("ok", http("file/account.set.jsp", "sid=" + sid + set.replace("xm@", "me@")));
		assertEquals("num", new JSONObject(http("withdraw/add.jsp", "sid=" + sid + "&num=0")).getString("res"));
		assertEquals("more", new JSONObject(http("withdraw/add.jsp", "sid=" + sid + "&num=1")).getString("res"));
		assertEquals("", rows(Server.store().withdraws, uid));
	}
}
