package server;

import org.json.JSONObject;

/**
 * apply/*: a user applying to become a counsellor. The checklist reads what the account holds;
 * the practice step counts the user's answers; a complete application makes the account a
 * counsellor in review (role angel, level -1).
 */
class Apply {
	/** Answers to give in the practice step before the application can go on. */
	static final int ANSWERS = 1;

	static void register() throws Exception {
		JSONObject docs = Server.store().seed.getJSONObject("docs");
		for (String name : new String[] { "note", "service", "promise" }) {
			JSONObject doc = docs.getJSONObject("apply." + name);
			Server.route("apply/" + name + ".jsp", q -> Doc.page(doc));
		}
		Server.route("apply/set.jsp", q -> docs.getJSONObject("apply.set").getString("body"));
		Server.route("apply/file.jsp", Apply::file);
		Server.route("apply/answer.check.jsp", Apply::answerCheck);
		Server.route("apply/answer.page.jsp", Apply::answerPage);
		Server.route("apply/submit.jsp", Apply::submit);
	}

	/** The seven items the checklist needs (the certificate is optional), each {state, text}. */
	static String file(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		if (u == null) u = new Store.User();
		int missing = missing(u);
		String account = Pay.accountText(Server.store().accounts.get(u.uid));
		return Server.json("nick", u.nick,
				"nick_state", ok(!u.nick.equals("")), "nick_text", u.nick.equals("") ? "未设置" : u.nick,
				"head_state", ok(!u.head.equals("")), "head_text", u.head.equals("") ? "未上传" : "已上传",
				"file_state", ok(basic(u)), "file_text", basic(u) ? "已完善" : "未完善",
				"pay_state", ok(!account.equals("")), "pay_text", account.equals("") ? "未绑定" : account,
				"phone_state", ok(!u.phone.equals("")), "phone_text", u.phone.equals("") ? "未绑定" : u.phone,
				"voice_state", ok(!u.voice.equals("")), "voice_text", u.voice.equals("") ? "未录制" : "已录制",
				"topic_state", ok(!u.topic.equals("")), "topic_text", u.topic.equals("") ? "未选择" : u.topic,
				"result_state", ok(missing == 0), "result_text", missing == 0 ? "资料已完善" : "还有" + missing + "项未完善",
				"cert_text", u.cert.equals("") ? "选填" : u.cert).toString();
	}

	static String ok(boolean done) {
		return done ? "ok" : "no";
	}

	/** The basic profile (FileBasicActivity): gender, birthday and place. */
	static boolean basic(Store.User u) {
		return !u.gender.equals("") && u.age > 0 && !u.address.equals("");
	}

	static int missing(Store.User u) {
		boolean[] items = { !u.nick.equals(""), !u.head.equals(""), basic(u), Server.store().accounts.containsKey(u.uid),
				!u.phone.equals(""), !u.voice.equals(""), !u.topic.equals("") };
		int n = 0;
		for (boolean done : items) if (!done) n++;
		return n;
	}

	static int answers(String uid) {
		Store s = Server.store();
		return s.rows(s.answers, a -> uid.equals(a.optString("uid"))).size();
	}

	/** {num: answers given, num2: answers needed, text: "" to go on, else what is left}. */
	static String answerCheck(Req q) throws Exception {
		int num = answers(q.get("uid"));
		return Server.json("num", num, "num2", ANSWERS,
				"text", num >= ANSWERS ? "" : "请先点击“去答题”回答" + ANSWERS + "个问题（已回答" + num + "个）").toString();
	}

	static String answerPage(Req q) throws Exception {
		int num = answers(q.get("uid"));
		String body = "<p>倾听者需要先练习回答用户的提问。</p><p>已回答 " + num + " 个问题，需回答 " + ANSWERS + " 个。</p>"
				+ (num >= ANSWERS ? "<p>答题考核已通过，请进入下一步。</p>" : "<p>点击下方“去答题”，选择一个问题回答。</p>");
		return Doc.page(Server.json("title", "答题考核", "body", body));
	}

	/** Plain text, shown as it is: the application taken, or what it still lacks. */
	static String submit(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.user(q.get("uid"));
			if (u == null) return "请先登录";
			if (u.role.equals("angel")) return u.level.equals("-1") ? "申请已提交，正在审核中" : "您已经是倾听者";
			if (missing(u) > 0) return "资料还有" + missing(u) + "项未完善，请先完善资料";
			if (answers(u.uid) < ANSWERS) return "请先完成答题考核";
			if (!u.phoneSet) return "请先完成手机设置";
			u.role = "angel";
			u.level = "-1";
			return "申请已提交，请等待审核";
		}
	}
}
