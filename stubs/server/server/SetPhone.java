package server;

import org.json.JSONArray;

/**
 * set/phone.jsp: the phone setup a counsellor needs so calls still arrive (SetActivity, the
 * application, MainPage's check). act=list gives the steps for this phone; act=done records that
 * the counsellor has gone through them; act=check and act=apply tell whether that is done.
 */
class SetPhone {
	static void register() {
		Server.route("set/phone.jsp", SetPhone::phone);
	}

	static String phone(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		String act = q.get("act");
		if (act.equals("list")) return steps(q).toString();
		if (u == null) return Server.json("set", "no", "text", "请先登录").toString();
		if (act.equals("done")) {
			synchronized (s) {
				u.phoneSet = true;
			}
			return Server.json("set", "yes", "text", "手机设置已完成").toString();
		}
		return Server.json("set", u.phoneSet ? "yes" : "no",
				"text", u.phoneSet ? "手机设置已完成" : "为确保及时接听电话，请先按步骤完成手机设置").toString();
	}

	/** The steps as SetActivity lists them: a heading, the screens to open (by SetView's keywords), a closing line. */
	static JSONArray steps(Req q) throws Exception {
		String phone = (q.get("brand") + " " + q.get("rom") + " Android " + q.get("version")).trim();
		JSONArray a = new JSONArray();
		a.put(Server.json("type", "text", "text", "您的手机：" + phone + "，请依次完成以下设置", "size", "15", "color", "#333333"));
		a.put(Server.json("type", "view", "num", "1", "title", "关闭电池优化", "remark", "允许应用在后台运行，锁屏后也能收到来电",
				"pkg", "", "cls", "battery", "url", ""));
		a.put(Server.json("type", "view", "num", "2", "title", "允许通知和自启动", "remark", "在应用详情中打开通知、自启动和后台弹出界面",
				"pkg", "", "cls", "detail", "url", ""));
		a.put(Server.json("type", "ok", "text", "完成以上设置后，点击右上角“已完成设置”", "size", "14", "color", "#53A000"));
		return a;
	}
}
