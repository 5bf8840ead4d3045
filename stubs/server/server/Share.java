package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * share/*: what a share carries (a link to the sharer's landing page) and the reward for a share
 * that went out. Opening a landing page marks the opener's address; the next new device that
 * reports itself (click/get.jsp) from that address is counted as that sharer's invitee.
 */
class Share {
	/** Coins a share to one channel earns, once a day. */
	static final int REWARD = 1;
	/** address -> uid of the sharer whose page was opened from there, not yet claimed by a device. */
	static final Map<String, String> opened = new HashMap<>();
	/** "uid:pf:yyyyMMdd" of the rewards given. */
	static final Set<String> rewarded = new HashSet<>();

	static void register() {
		Server.route("share/get.jsp", Share::get);
		Server.route("share/page.jsp", Share::page);
		Server.route("share/red.check.jsp", Share::redCheck);
		Server.route("share/red.add.jsp", Share::redAdd);
	}

	static String get(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		String nick = u == null ? "" : u.nick;
		String link = Server.API + "share/page.jsp?uid=" + (u == null ? "" : u.uid);
		return Server.json("title", "云倾诉", "title_long", Server.enc(nick + "邀请你来云倾诉：找个人聊聊，心会轻一点"),
				"content", Server.enc("有烦恼的时候，这里有人愿意听你说。"), "content2", Server.enc(nick + "邀请你来云倾诉"),
				"name", "云倾诉", "target", link, "target2", link, "img", Server.IMG + "seed/share/logo.png",
				"appid_qq", "", "appid_wx", "", "appkey_weibo", "", "t_lock", "").toString();
	}

	/** The landing page a shared link opens. */
	static String page(Req q) {
		Store.User u = Server.store().user(q.get("uid"));
		if (u != null) {
			synchronized (Share.class) {
				opened.put(q.from, u.uid);
			}
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>云倾诉</title></head><body>"
				+ "<h3>" + (u == null ? "" : Hall.xml(u.nick) + "邀请你来云倾诉") + "</h3><p>下载云倾诉，找个人聊聊，心会轻一点。</p></body></html>";
	}

	/** Called by click/get.jsp under the store's lock: a device not yet attributed claims the page opened from its address. */
	static String attribute(Req q) {
		String inviter;
		synchronized (Share.class) {
			inviter = opened.remove(q.from);
		}
		if (inviter != null && !q.get("aid").equals("")) Server.store().inviters.put(q.get("aid"), inviter);
		return inviter;
	}

	static String redCheck(Req q) throws Exception {
		String text = "分享得" + REWARD + "钻石";
		return Server.json("amount_pyq", "" + REWARD, "amount_qzone", "" + REWARD, "amount_weibo", "" + REWARD,
				"text_pyq", text, "text_qzone", text, "text_weibo", text, "action", "coin").toString();
	}

	/** A share went out on channel pf: the server's reward, once a day per channel; {text} for the dialog. */
	static String redAdd(Req q) throws Exception {
		Store s = Server.store();
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		synchronized (s) {
			Store.User u = s.user(q.get("uid"));
			if (u == null) return Server.json("text", "").toString();
			if (!rewarded.add(u.uid + ":" + q.get("pf") + ":" + day)) return Server.json("text", "今天已经领过这个分享的奖励了").toString();
			if (q.get("action").equals("income")) u.income += REWARD;
			else u.balance += REWARD;
		}
		return Server.json("text", "分享成功，获得" + REWARD + (q.get("action").equals("income") ? "元收益" : "钻石")).toString();
	}
}
