package com.jalvinor.qingsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.util.DataSource;

import androidx.viewpager.widget.ViewPager;

import com.ralvatia.VoicePlayer;

import phone.Phone;
import phone.Runner;
import server.Server;
import server.Store;

/** The hall, search, categories, rankings, a profile, follow, block, report, notes, ratings. */
@RunWith(Runner.class)
public class HallTest {

	/** The hall lists the angels, plays a voice intro from the server, and a row opens the profile. */
	@Test
	public void hallPlaysTheServedVoiceIntroAndOpensAProfile() throws Exception {
		Phone phone = Steps.start();
		String hall = phone.screen();
		assertTrue(hall, hall.contains("找个人聊聊，心会轻一点") && hall.indexOf("林间晚风") < hall.indexOf("山木"));
		assertTrue(hall, hall.contains("已服务326人次") && hall.contains("1.5元/分钟"));

		phone.tap("3''");
		VoicePlayer player = VoicePlayer.instance;
		phone.waitFor(1);
		assertTrue("the served intro still plays", player.isPlaying());
		assertEquals(DataSource.toDataSource(Server.VOICE + "seed/10001.wav"), shadowOf(player).getDataSource());
		for (int i = 0; i < 10 && player.isPlaying(); i++) phone.waitFor(1);
		assertFalse("a 3 s intro has ended", player.isPlaying() || player.playing);

		phone.tap("林间晚风");
		assertTrue(phone.screen().contains("ID:10001"));
		phone.tap("更多");
		assertEquals("a visitor is sent to sign in", LoginActivity.class, phone.top().getClass());
	}

	/** An empty key, by ID, by a part of the nick, and a search that finds nobody. */
	@Test
	public void searchFindsByIdOrNickAndTellsAnEmptyKey() throws Exception {
		Phone phone = Steps.start();
		phone.tapId("search");
		phone.tapId("search");
		assertTrue(phone.screen().contains("toast: 请输入搜索内容"));
		search(phone, "灯");
		String found = phone.screen();
		assertTrue(found, found.contains("一盏灯") && !found.contains("山木"));
		search(phone, "没有这个人");
		assertFalse(phone.screen().contains("一盏灯"));
		search(phone, "10002");
		found = phone.screen();
		assertTrue(found, found.contains("山木") && found.contains("已服务158人次") && !found.contains("林间晚风"));
		phone.tap("山木");
		assertTrue(phone.screen().contains("ID:10002"));
	}

	/** A category row of the hall lists the angels with that topic. */
	@Test
	public void categoryRowListsTheAngelsOfItsTopic() throws Exception {
		Phone phone = Steps.start();
		phone.tapId("hall_love");
		String love = phone.screen();
		assertEquals(SearchTypeActivity.class, phone.top().getClass());
		assertTrue(love, love.contains("情感倾诉") && love.contains("林间晚风") && !love.contains("南山"));
		phone.back();
		phone.tapId("hall_child");
		String child = phone.screen();
		assertTrue(child, child.contains("亲子教育") && child.contains("南山") && !child.contains("林间晚风"));
		phone.tap("南山");
		assertTrue(phone.screen().contains("ID:10004"));
	}

	/** Rankings count people served in their span; the hall's own ranking page explains its rules. */
	@Test
	public void rankingsCountServedPeople() throws Exception {
		for (int i = 1; i <= 4; i++) rate("chat", "10000", "10003", "callid=top" + i, 5, "no", "谢谢");
		Phone phone = Steps.start();
		phone.tapId("hall_rank");
		String top = phone.screen();
		assertEquals(TopActivity.class, phone.top().getClass());
		assertTrue(top, top.contains("1\n小满\n本月服务" + monthRatings("10003") + "人次"));
		phone.tap("总榜");
		top = phone.screen();
		assertTrue(top, top.indexOf("南山") < top.indexOf("林间晚风") && top.contains("1\n南山\n累计服务" + (512 + all("10004")) + "人次"));
		phone.tap("南山");
		assertTrue(phone.screen().contains("ID:10004"));
		phone.back();
		phone.back();

		((ViewPager) phone.top().findViewById(R.id.viewPager)).setCurrentItem(2);
		phone.waitFor(1);
		phone.tap("榜单说明");
		String rules = phone.screen();
		assertTrue(rules, rules.contains("doc/top.jsp") && rules.contains("排行榜规则"));
	}

	/** A profile shows what the server holds; a signed-in view is a visit; its buttons lead on. */
	@Test
	public void profileShowsTheServersAccountAndLeadsOn() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		open(phone, "10005");
		String p = phone.screen();
		for (String s : new String[] {"一盏灯", "ID:10005", "在线", "休息中", "1.2元/分钟", "广州", "女 30岁",
				"夜猫子，愿意陪你度过难熬的深夜。", "睡不着的夜里，找个人说说话。", "心理成长", "失眠焦虑", "4''"})
			assertTrue(s + " in " + p, p.contains(s));
		assertTrue(rows(Server.store().visits).stream().anyMatch(v -> v.optString("uid").equals("10000") && v.optString("uid2").equals("10005")));

		phone.tap("通话评价");
		assertTrue(phone.screen().contains("一盏灯收到的评价"));
		phone.back();
		phone.tapId("c_level");
		assertTrue(phone.screen().contains("doc/level.angel.jsp"));
		phone.back();
		phone.tapId("c_answer_more");
		assertEquals(UserAnswerActivity.class, phone.top().getClass());
	}

	/** A follow shows in the other user's fans (their app's list); an unfollow takes it away. */
	@Test
	public void followShowsInTheirFansAndUnfollowDropsIt() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		open(phone, "10004");
		phone.tap("更多");
		phone.tap("关注");
		assertTrue(phone.screen().contains("toast: 关注成功"));
		assertTrue(get("home/table.jsp?uid=10004&table=fans").contains("\"nick\":\"客服\""));
		phone.tap("更多");
		phone.tap("取消关注");
		assertTrue(phone.screen().contains("toast: 取消关注"));
		assertFalse(get("home/table.jsp?uid=10004&table=fans").contains("\"uid\":\"10000\""));
	}

	/** Block from a profile (its menu then offers to unblock); the blacklist lists and unblocks. */
	@Test
	public void blockAndUnblockAndTheBlacklist() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		phone.tap("大厅");
		phone.tap("山木");
		phone.tap("更多");
		phone.tap("加入黑名单");
		phone.tap("确定");
		assertTrue(phone.screen().contains("toast: 已经把对方加入黑名单"));
		assertTrue(Server.store().blacks.contains("10000>10002"));
		phone.tap("更多");
		assertTrue(phone.screen().contains("移出黑名单"));
		phone.back();
		phone.back();
		phone.tap("我的");
		phone.tap("黑名单");
		assertTrue(phone.screen().contains("山木"));
		phone.tap("移除");
		phone.tap("确定");
		assertFalse(phone.screen().contains("山木"));
		assertFalse(Server.store().blacks.contains("10000>10002"));
	}

	/** A report needs a reason; then it is kept, and 拉黑 there blocks. */
	@Test
	public void reportNeedsAReason() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		int before = reports("10000");
		phone.tap("大厅");
		phone.tap("林间晚风");
		phone.tap("更多");
		phone.tap("举报");
		phone.tap("提交举报");
		assertEquals("the label and the hint", 2, phone.screen().split("请选择举报理由", -1).length - 1);
		assertEquals(before, reports("10000"));

		phone.tap("骚扰谩骂");
		phone.type("report_remark", "多次索要联系方式");
		phone.tap("提交举报");
		assertTrue(phone.screen().contains("举报成功，工作人员将会尽快处理。"));
		List<JSONObject> mine = rows(Server.store().reports).stream().filter(x -> x.optString("uid2").equals("10000")).collect(Collectors.toList());
		JSONObject r = mine.get(mine.size() - 1);
		assertEquals("10001 骚扰谩骂 report多次索要联系方式", r.optString("uid") + " " + r.optString("reason") + " " + r.optString("remark"));
		phone.tap("确定");
		phone.tap("拉黑");
		phone.tap("确定");
		assertTrue(Server.store().blacks.contains("10000>10001"));
		get("home/black.del.jsp?uid=10000&uid2=10001");
	}

	/** Notes about a user: an empty one is refused, two are listed newest first, a long press deletes one. */
	@Test
	public void notesAreListedAndDeleted() throws Exception {
		Phone phone = Steps.signIn(Steps.start(), "13800000000");
		phone.tap("大厅");
		phone.tap("山木");
		phone.tap("更多");
		phone.tap("备注");
		phone.tap("添加备注");
		phone.tap("保存");
		assertTrue(phone.screen().contains("toast: 内容不能为空"));
		phone.type("content", "他说周三晚上有空");
		phone.tap("保存");
		phone.waitFor(3);
		phone.tap("添加备注");
		phone.type("content", "喜欢先听再说");
		phone.tap("保存");
		phone.waitFor(3);
		String notes = phone.screen();
		assertEquals(NoteActivity.class, phone.top().getClass());
		assertTrue(notes, notes.contains("山木的备注") && notes.indexOf("喜欢先听再说") < notes.indexOf("他说周三晚上有空"));

		phone.hold("他说周三晚上有空");
		phone.tap("删除该记录");
		assertFalse(phone.screen().contains("他说周三晚上有空"));
		assertEquals("[\"喜欢先听再说\"]", rows(Server.store().notes).stream().filter(n -> n.optString("uid").equals("10000")
				&& n.optString("uid2").equals("10002")).map(n -> "\"" + n.optString("content") + "\"").collect(Collectors.toList()).toString().replace(" ", ""));
	}

	/** The ratings a user received, on the profile and on its ratings page; an anonymous one shows no rater. */
	@Test
	public void ratingsShowWithTheirScore() throws Exception {
		rate("chat", "10000", "10005", "callid=r1", 4, "no", "很耐心");
		rate("chat", "10002", "10005", "callid=r2", 5, "yes", "帮我理清了思路");
		long n = rows(Server.store().comments).stream().filter(c -> c.optString("uid2").equals("10005") && c.optString("item").equals("chat")).count();
		Phone phone = Steps.start();
		open(phone, "10005");
		String profile = phone.screen();
		assertTrue(profile, profile.contains("客服") && profile.indexOf("帮我理清了思路") < profile.indexOf("很耐心"));
		phone.tap("通话评价");
		String page = phone.screen();
		assertTrue(page, page.contains("一盏灯收到的评价") && page.contains("\n" + n + "\n"));
		assertTrue(page, page.contains("匿名用户  @nick\n5分\n帮我理清了思路  @content\n耐心倾听,很有帮助"));
	}

	/** The rules under follow, block, notes and ratings, as the server keeps them. */
	@Test
	public void followBlockNoteAndRatingRules() throws Exception {
		Server.start();
		Store s = Server.store();
		get("user/follow.jsp?uid=10002&uid2=10002&act=add");
		assertFalse("no self-follow", s.follows.contains("10002>10002"));
		get("user/follow.jsp?uid=10002&uid2=10004&act=add");
		get("user/follow.jsp?uid=10002&uid2=10004&act=add");
		assertEquals("yes", get("user/follow.check.jsp?uid=10002&uid2=10004"));
		assertEquals("no", get("user/follow.check.jsp?uid=10004&uid2=10002"));
		assertEquals(1, new JSONArray(get("home/table.jsp?uid=10004&table=fans")).toString().split("\"uid\":\"10002\"").length - 1);
		get("user/follow.jsp?uid=10002&uid2=10004&act=del");
		assertEquals("no", get("user/follow.check.jsp?uid=10002&uid2=10004"));

		post("user/black.jsp", "uid=10003&uid2=99999");
		assertFalse("no unknown user", s.blacks.contains("10003>99999"));
		post("user/black.jsp", "uid=10003&uid2=10005");
		assertEquals("yes", get("user/black.check.jsp?uid=10003&uid2=10005"));
		assertEquals("no", get("user/black.check.jsp?uid=10005&uid2=10003"));
		get("home/black.del.jsp?uid=10003&uid2=10005");
		assertEquals("[]", get("home/black.jsp?uid=10003"));

		assertEquals("内容不能为空", post("user/note.add.jsp", "uid=10003&uid2=10004&content=%20"));
		post("user/note.add.jsp", "uid=10003&uid2=10004&content=" + enc("只留一条"));
		String t = new JSONArray(get("user/note.info.jsp?uid=10003&uid2=10004")).getJSONObject(0).getString("t");
		get("user/note.del.jsp?uid=10005&uid2=10004&time=" + t);
		assertEquals("another user's key deletes nothing", 1, new JSONArray(get("user/note.info.jsp?uid=10003&uid2=10004")).length());
		get("user/note.del.jsp?uid=10003&uid2=10004&time=" + t);
		assertEquals("[]", get("user/note.info.jsp?uid=10003&uid2=10004"));

		rate("chat", "10004", "10002", "callid=x", 6, "no", "");
		rate("chat", "10004", "10002", "callid=x", 0, "no", "");
		assertEquals("scores are 1 to 5", 0, rows(s.comments).stream().filter(c -> c.optString("uid").equals("10004")).count());
		rate("talk", "10004", "10002", "talk_id=1&answer_id=7", 2, "no", "");
		rate("talk", "10004", "10002", "talk_id=1&answer_id=7", 4, "no", "");
		JSONObject talk = new JSONObject(get("comment/info.jsp?uid=10002&item=talk"));
		assertEquals("rating an answer again replaces it", "1", talk.getString("score_num"));
		assertEquals("4.0", talk.getString("score"));
	}

	/** The rules under search, categories, rankings, reports and the profile. */
	@Test
	public void searchCategoryRankingReportAndProfileRules() throws Exception {
		Server.start();
		assertEquals("[]", get("hall/get.jsp?type=uid&key=10000"));
		assertEquals("[]", get("hall/get.jsp?type=nick&key="));
		assertEquals(1, new JSONArray(get("hall/get.jsp?type=nick&key=" + enc(enc("林间")).replace("%25", "@"))).length());
		assertEquals("[]", get("hall/search.type.angel.jsp?type=nothing"));
		assertEquals("[]", get("hall/top.jsp?type=nothing"));
		assertEquals("请选择举报理由", post("user/report.jsp", "uid=10001&uid2=10002&reason=&remark=x"));
		post("msg/report.jsp", "uid=10001&uid2=10004&id=55&content=" + enc("id:55-你好"));
		assertEquals(1, rows(Server.store().reports).stream().filter(r -> r.optString("msg").equals("55")
				&& r.optString("uid2").equals("10004")).count());
		assertEquals("no such user", get("user/info.jsp?uid=99999"));
		int visits = Server.store().visits.size();
		get("user/info.jsp?uid=10002&myuid=0");
		get("user/info.jsp?uid=10002&myuid=10002");
		assertEquals("no visit by a visitor or by oneself", visits, Server.store().visits.size());
	}

	// ---- steps ----

	static void search(Phone phone, String key) {
		phone.type("c_key", key);
		phone.tapId("search");
	}

	/** A profile the way a person finds one not in sight: the hall's search by ID. */
	static void open(Phone phone, String uid) {
		phone.tap("大厅");
		phone.tapId("search");
		search(phone, uid);
		phone.tap(Server.store().user(uid).nick);
	}

	static int reports(String uid) throws Exception {
		return (int) rows(Server.store().reports).stream().filter(r -> r.optString("uid2").equals(uid)).count();
	}

	static int monthRatings(String uid) throws Exception {
		JSONArray top = new JSONArray(get("hall/top.jsp?type=sum_month"));
		for (int i = 0; i < top.length(); i++) {
			if (top.getJSONObject(i).getString("uid").equals(uid)) return Integer.parseInt(top.getJSONObject(i).getString("remark").replaceAll("\\D", ""));
		}
		return -1;
	}

	static int all(String uid) throws Exception {
		return (int) rows(Server.store().comments).stream().filter(c -> c.optString("uid2").equals(uid) && c.optString("item").equals("chat")).count();
	}

	/** The rater's app rating a chat (how: callid=) or an answer (how: talk_id=&answer_id=), as CommentDialog posts it. */
	static String rate(String item, String uid, String uid2, String how, int score, String anon, String remark) throws Exception {
		return post("comment/add." + item + ".jsp?uid=" + uid + "&uid2=" + uid2 + "&" + how, "item=" + item + "&score=" + score
				+ "&anon=" + anon + "&remark=" + enc(remark) + "&labels=" + enc(",耐心倾听,很有帮助"));
	}

	/** The server's rows as the test's own JSON (the server's JSON classes live outside the app's sandbox). */
	static List<JSONObject> rows(List<?> kept) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		synchronized (Server.store()) {
			for (Object o : kept) out.add(new JSONObject(o.toString()));
		}
		return out;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String get(String path) {
		return Steps.http(path, null);
	}

	static String post(String path, String form) {
		return Steps.http(path, form);
	}
}
