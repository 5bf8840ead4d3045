package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * file/*: my own profile as FileActivity and the screens it opens edit it: basic data, one field
 * at a time, topics, certificates and school proofs; and the settings a counsellor works with: the
 * call price within the limit of the level, phone calls allowed, the daily message cap.
 */
class File {
	static void register() {
		Server.route("file/price.max.jsp", File::priceMax);
		Server.route("file/state.jsp", File::state);
		Server.route("file/update.one.jsp", File::updateOne);
		Server.route("file/basic.get.jsp", File::basicGet);
		Server.route("file/basic.set.jsp", File::basicSet);
		Server.route("file/data.jsp", File::data);
		Server.route("file/topic.type.jsp", File::topicType);
		Server.route("file/tag.check.jsp", File::tagCheck);
		Server.route("file/topic.jsp", File::topic);
		Server.route("file/topic.save.jsp", File::topicSave);
		Server.route("file/cert.jsp", File::certs);
		Server.route("file/cert.name.jsp", File::certNames);
		Server.route("file/cert.add.jsp", File::certAdd);
		Server.route("file/cert.del.jsp", File::certDel);
	}

	static final double MIN = 0.5;

	/** The highest price per minute a level may ask: 1 yuan, and half a yuan more for each level above 0. */
	static double max(Store.User u) {
		return 1 + 0.5 * Math.max(0, level(u));
	}

	static String num(double v) {
		return v == Math.floor(v) ? "" + (long) v : "" + v;
	}

	static String roleText(Store.User u) {
		if (!u.role.equals("angel")) return "普通用户";
		return u.level.equals("-1") ? "倾听者（审核中）" : u.level.equals("0") ? "实习倾听者" : "倾听者 " + u.level + "级";
	}

	static String priceMax(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) u = new Store.User();
		String remark = "通话资费按分钟计算，可设置 " + num(MIN) + " 至 " + num(max(u)) + " 元/分钟。\n等级越高，可设置的资费上限越高。";
		return Server.json("price", u.price, "min", num(MIN), "max", num(max(u)), "role", u.role, "level", u.level,
				"level_img", s.conf.optString("level_img") + u.level + ".png", "role_text", roleText(u),
				"remark", Server.enc(remark)).toString();
	}

	/** The union FileActivity, ChatSetActivity and MsgDayActivity read; an unknown uid gets empty fields. */
	static String state(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) u = new Store.User();
		return Server.json("head", Home.head(u), "head_state", u.head.equals("") ? "未上传" : "", "phone", u.phone,
				"role", u.role, "role_text", roleText(u), "level_img", s.conf.optString("level_img") + u.level + ".png",
				"introduce", Server.enc(u.introduce), "say", Server.enc(u.say), "topic", u.topic, "cert", u.cert, "school", u.school,
				"price_voice", u.price.equals("") ? "未设置" : u.price + "元/分钟",
				"msg_day_max", u.msgDayMax, "phone_chat", u.phoneChat,
				"phone_yes", "用户可以通过专线电话呼叫您", "phone_no", "用户不能通过专线电话呼叫您").toString();
	}

	/** Plain text ok, or why the field was refused. */
	static String updateOne(Req q) {
		Store s = Server.store();
		String content = q.get("content").trim();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			if (u == null) return "请先登录";
			switch (q.get("colum")) {
			case "nick":
				if (content.equals("")) return "昵称不能为空";
				if (content.length() > 10) return "昵称不能超过10个字";
				if (fixed(u)) return "倾听者不能修改昵称";
				u.nick = content;
				break;
			case "job":
				if (content.equals("")) return "职业不能为空";
				u.job = content;
				u.job1 = "其他";
				u.job2 = content;
				break;
			case "qq":
				if (!content.matches("\\d{5,12}")) return "QQ号不正确";
				u.qq = content;
				break;
			case "say":
				u.say = content;
				break;
			case "introduce":
				if (content.equals("")) return "内容不能为空";
				u.introduce = content;
				break;
			case "price_voice":
				double p;
				try {
					p = Double.parseDouble(content);
				} catch (NumberFormatException e) {
					return "价格不正确";
				}
				if (p < MIN) return "价格不能低于" + num(MIN) + "元/分钟";
				if (p > max(u) + 1e-9) return "价格不能高于" + num(max(u)) + "元/分钟";
				u.price = num(Math.round(p * 10) / 10.0);
				break;
			case "phone_chat":
				if (!content.equals("yes") && !content.equals("no")) return "设置不正确";
				u.phoneChat = content;
				break;
			case "msg_day_max":
				int n;
				try {
					n = Integer.parseInt(content);
				} catch (NumberFormatException e) {
					return "条数不正确";
				}
				if (n < 1) return "条数不正确";
				u.msgDayMax = n;
				break;
			case "home_cover":
				u.cover = content;
				break;
			case "hide":
			case "hide_foot":
			case "hide_rich":
				if (!content.equals("yes") && !content.equals("no")) return "只能是yes或no";
				if (q.get("colum").equals("hide")) u.hide = content;
				else if (q.get("colum").equals("hide_foot")) u.hideFoot = content;
				else u.hideRich = content;
				break;
			default:
				return Settings.save(u, q.get("colum"), q.get("content"));
			}
		}
		return "ok";
	}

	/** An angel of level 1 or more keeps the nickname and gender the audit saw. */
	static boolean fixed(Store.User u) {
		return u.role.equals("angel") && level(u) >= 1;
	}

	static int level(Store.User u) {
		try {
			return Integer.parseInt(u.level);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String basicGet(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		if (u == null) u = new Store.User();
		return Server.json("nick", u.nick, "gender", u.gender, "year", u.year, "month", u.month, "day", u.day,
				"province", u.province, "city", u.city, "job1", u.job1, "job2", u.job2,
				"degree", u.degree, "marriage", u.marriage, "introduce", Server.enc(u.introduce),
				"role", u.role, "level_angel", u.role.equals("angel") ? level(u) : 0).toString();
	}

	/** Saves the basic data; the birth year gives the age, the region the address the hall shows. */
	static String basicSet(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.bySid(q.get("sid"));
			if (u == null) return "请先登录";
			if (!fixed(u) && (q.get("gender").equals("boy") || q.get("gender").equals("girl"))) u.gender = q.get("gender");
			if (q.get("year").matches("\\d{4}")) {
				u.year = q.get("year");
				u.month = q.get("month");
				u.day = q.get("day");
				u.animal = q.get("animal");
				u.star = q.get("star");
				u.age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(u.year);
			}
			u.province = q.get("province");
			u.city = q.get("city");
			if (!u.city.equals("")) u.address = u.city;
			u.job1 = q.get("job1");
			u.job2 = q.get("job2");
			u.degree = q.get("degree");
			u.marriage = q.get("marriage");
		}
		return "ok";
	}

	/** The two-wheel pickers' data, "item:a,b|item2:c,d". */
	static String data(Req q) throws Exception {
		JSONObject seed = Server.store().seed;
		return Server.json("jobs", seed.getString("jobs"), "provinces", seed.getString("provinces")).toString();
	}

	/** Plain text: the categories as "名称(type)". */
	static String topicType(Req q) throws Exception {
		return String.join(",", categories());
	}

	static List<String> categories() throws Exception {
		JSONArray all = Server.store().seed.getJSONArray("categories");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			out.add(all.getJSONObject(i).getString("name") + "(" + all.getJSONObject(i).getString("type") + ")");
		}
		return out;
	}

	/** A new tag: short, and without the characters the topic lists use as separators. */
	static String tagCheck(Req q) {
		if (Server.store().bySid(q.get("sid")) == null) return "请先登录";
		String tag = q.get("content").trim();
		if (tag.equals("")) return "标签不能空";
		if (tag.length() > 6) return "标签不能超过6个字";
		if (tag.matches(".*[,|()（），].*")) return "标签不能含有标点";
		return "ok";
	}

	/** {topic: mine, each with its category's type; topics: the categories, one group}. */
	static String topic(Req q) throws Exception {
		Store.User u = Server.store().user(q.get("uid"));
		List<String> cats = categories();
		List<String> mine = new ArrayList<>();
		for (String t : (u == null ? "" : u.topic).split(",")) {
			if (t.trim().equals("")) continue;
			String typed = t.trim();
			for (String c : cats) {
				if (c.replaceAll("\\([a-z]+\\)", "").equals(typed)) typed = c;
			}
			mine.add(typed);
		}
		return Server.json("topic", String.join(",", mine), "topics", String.join(",", cats)).toString();
	}

	static String topicSave(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.user(q.get("uid"));
			if (u == null) return "no such account";
			Set<String> kept = new LinkedHashSet<>();
			for (String t : q.get("topic").split(",")) {
				if (!t.trim().equals("")) kept.add(t.trim());
			}
			u.topic = String.join(",", kept);
		}
		return "ok";
	}

	/** A user's certificates and school proofs, newest first. */
	static String certs(Req q) throws Exception {
		Store s = Server.store();
		String uid = q.get("uid");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject c : s.rows(s.certs, c -> c.optString("uid").equals(uid))) {
			rows.add(Server.json("id", c.get("id"), "uid", uid, "t", c.get("time"), "name", c.get("name"), "style", c.get("style"),
					"time", Server.time(c.getLong("time")), "state", c.get("state"),
					"state2", c.getString("state").equals("ok") ? "已认证" : c.getString("state").equals("fail") ? "未通过" : "审核中",
					"pic", Server.abs(c.getString("pic"))));
		}
		Collections.reverse(rows);
		return Server.page(rows, q, 20);
	}

	static String certNames(Req q) throws Exception {
		return Server.store().seed.getString("cert_names");
	}

	/** Plain text for the alert: the proof waits for the audit. */
	static String certAdd(Req q) throws Exception {
		Store s = Server.store();
		Store.User u = s.user(q.get("uid"));
		if (u == null) return "请先登录";
		if (q.get("name").trim().equals("")) return "请填写证书名称";
		if (q.get("pic").equals("") || s.file("img/" + q.get("pic")) == null && !q.get("pic").startsWith("http")) return "请上传证书照片";
		synchronized (s) {
			s.certs.add(Server.json("id", "" + s.nextId(), "uid", u.uid, "name", q.get("name").trim(),
					"style", q.get("style"), "pic", q.get("pic"), "state", "audit", "time", System.currentTimeMillis()));
			shown(s, u);
		}
		return "提交成功，请等待审核";
	}

	static String certDel(Req q) {
		Store s = Server.store();
		synchronized (s) {
			Store.User u = s.user(q.get("uid"));
			if (u == null) return "请先登录";
			s.certs.removeIf(c -> c.optString("id").equals(q.get("id")) && c.optString("uid").equals(u.uid));
			shown(s, u);
		}
		return "ok";
	}

	/** The profile's cert and school texts from the proofs kept: the approved ones, and a school waiting. */
	static void shown(Store s, Store.User u) {
		List<String> certs = new ArrayList<>();
		String school = "";
		for (JSONObject c : s.rows(s.certs, c -> c.optString("uid").equals(u.uid))) {
			boolean ok = c.optString("state").equals("ok");
			if (c.optString("style").equals("school")) school = c.optString("name") + (ok ? "" : "(审核中)");
			else if (ok) certs.add(c.optString("name"));
		}
		u.cert = String.join(",", certs);
		u.school = school;
	}
}
