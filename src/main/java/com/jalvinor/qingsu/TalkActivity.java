/*
 * Shows one posted question with its list of answers, and gives the poster and three hard-coded
 * user ids extra controls. onCreate reads talk_id and answer_id from the request and builds the
 * header view. It then starts a one-second view timer and fetches the question info on a
 * background thread. Every network reply and timer tick arrives as a message on handler. The
 * handler stores the reply string in response and dispatches by code to getInfo2, showState, Act2
 * or a refetch. Owner actions go through confirmation dialogs into Act, and Act2 reads the server
 * code to chain further dialogs before reloading the info.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.calnozo.Play;
import com.list.MyListView;
import com.ralvatia.DisplayUtils;
import com.ralvatia.MsgFloat;
import com.my.CompletedView;
import com.my.GenderView;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyTitle;
import com.my.RoundImageView;
import com.bramerel.Pic;
import com.player.YunPlayer;
import com.belvelor.TalkNotify;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class TalkActivity extends MyActivity {
	Context context;
	String uid = "";
	String sid = "";
	/**
	 * Overwritten by handler with the string of each incoming message just before dispatch.
	 * getInfo2, showState and Act2 therefore always parse the reply of the message that triggered
	 * them.
	 */
	String response = "";
	String response2 = "";
	String talk_id = "";
	String title = "";
	String content = "";
	String master = "";
	String uid2 = "";
	String nick = "";
	String praise = "";
	/**
	 * Server flag for whether this user already liked the question. "no" makes Like() send add;
	 * any other value sends del.
	 */
	String like_talk = "no";
	String item = "answer";
	/**
	 * "0" means no particular answer was requested; Request may return null, which onCreate maps
	 * to "0".
	 */
	String answer_id = "0";
	int max_price = 0;
	int refund = 0;
	boolean DATA = true;
	/**
	 * Set to false after the list first reports finish(1), so the requested answer is highlighted
	 * only on the first load, not after later reloads.
	 */
	boolean first = true;
	boolean master_role = false;// 管理员，内部权限用户
	/**
	 * Tick counter for showTime; max caps it at 120 one-second ticks.
	 */
	int second = 0;
	int max = 120;// 阅读次数限制2分钟
	Timer timer;
	TimerTask task;
	User user;

	MyTitle mytitle;
	RelativeLayout root;
	SwipeRefreshLayout refresh;
	TextView c_answer;
	TalkAdapter adapter;// 列表框适配器
	TextView btn_answer;
	MyListView listview;
	View convert;
	CompletedView CompletedView;
	GenderView c_age;
	int answer_position;// 选择的答案是那个
	UserUtils userUtils;
	TalkUtils talkUtils;

	String state = "";

	TextView btn_pause;
	TextView btn_start;
	TextView btn_del;
	TextView btn_refund;
	TextView btn_ask;
	TextView btn_detail;
	TextView c_remark;// 说明文本

	View head_view;
	View master_div;
	View master_div2;
	View price_div;

	TextView c_title;// 问题标题
	TextView c_content;// 问题内容
	TextView c_state;// 状态
	TextView c_price;// 支付奖金数目
	TextView c_have;// 悬赏金数目
	TextView c_progress;// 进度
	ImageView c_state_icon;

	int max_width;

	/**
	 * Start and end times of getInfo's request, used only for the elapsed-time log line.
	 */
	long t1, t2;

	@Override
	protected void onCreate(Bundle save) {
		super.onCreate(save);
		setContentView(R.layout.talk_answer);
		context = this;
		// Any playback from the Play singleton is stopped as soon as this screen opens.
		Play.getInstance(this).stop();
		talkUtils = new TalkUtils(context);
		user = new User(context);
		uid = user.getUID2();
		// These three uid strings set master_role, which enables the content image and the
		// extended long-press menu in long_content.
		if (uid.equals("1000") || uid.equals("1001") || uid.equals("1002")) {
			master_role = true;
		}// 管理员
		sid = user.getSID2();
		mytitle = (MyTitle) findViewById(R.id.mytitle);
		talk_id = user.Request("talk_id");
		root = (RelativeLayout) findViewById(R.id.root);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		c_answer = (TextView) findViewById(R.id.c_answer);
		listview = (MyListView) findViewById(R.id.listview);// 实例化列表框，并设置监听
		adapter = new TalkAdapter(context);
		// The adapter keeps a back reference to this activity plus talk_id and sid, which it needs
		// for its own row actions.
		adapter.TalkActivity = this;
		adapter.setMyListView(listview);

		answer_id = user.Request("answer_id");
		if (answer_id == null) {
			answer_id = "0";
		}// 答案ID
		adapter.talk_id = talk_id;
		adapter.sid = sid;
		adapter.setListView(listview);// 设置列表框适配器
		listview.setRefresh(refresh);
		listview.SetListListener(listListener);// 监听上拉翻页，上拉刷新
		// The loader stays up until getInfo2, showState or a -1 network error closes it.
		Load.show(context);
		initView();// 下拉刷新

		head_view = LayoutInflater.from(context).inflate(
				R.layout.talk_answer_head, null);
		listview.addHeaderView(head_view, null, true);
		listview.setHeaderDividersEnabled(false);

		c_age = (GenderView) head_view.findViewById(R.id.age);

		// Screen width in pixels less an 80dp margin.
		max_width = DisplayUtils.getScreenWidthPixels((Activity) context)
				- DisplayUtils.dp2px(context, 80);
		userUtils = new UserUtils(context, "");

		c_state_icon = (ImageView) findViewById(R.id.c_state_icon);
		c_state = (TextView) findViewById(R.id.c_state);

		master_div = findViewById(R.id.master_div);
		master_div2 = findViewById(R.id.master_div2);
		btn_pause = (TextView) findViewById(R.id.btn_pause);
		btn_start = (TextView) findViewById(R.id.btn_start);
		btn_del = (TextView) findViewById(R.id.btn_del);
		btn_refund = (TextView) findViewById(R.id.btn_refund);
		btn_ask = (TextView) findViewById(R.id.btn_ask);
		btn_answer = (TextView) findViewById(R.id.btn_answer);
		c_remark = (TextView) findViewById(R.id.c_remark);
		price_div = findViewById(R.id.price_div);
		c_price = (TextView) findViewById(R.id.c_price);
		c_progress = (TextView) findViewById(R.id.c_progress);
		// The timer starts before the first fetch; getInfo's reply later drives getInfo2, which
		// fills the header and loads the list.
		StartTime();
		getInfo();// 读取请求信息
	}

	/**
	 * Runs on the main thread through the TIME message once per second. On every fifth tick up to
	 * max it reports a view, so ticks 5, 10, …, 120 give 24 reports. Tick 121 stops the timer.
	 */
	public void showTime() {
		second++;
		if (second <= max) {
			if (second % 5 == 0) {
				TalkNotify.getInstance(context).add(uid, talk_id, "view");
			}
		} else {
			StopTime();
		}
	}

	/**
	 * A cancelled java.util.Timer cannot be reused, and a TimerTask may only be scheduled once. So
	 * StopTime discards both and fresh ones are built here. The task runs on the timer thread and
	 * only posts TIME, leaving UI work to the handler.
	 */
	public void StartTime() {
		second = 0;
		StopTime();
		if (timer == null) {
			timer = new Timer();
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(TIME);
				}
			};
		}
		if (timer != null && task != null) {
			timer.schedule(task, 10, 1000); // 每秒计时
		}
	}

	/**
	 * Nulls both references so the next StartTime creates new instances instead of scheduling
	 * cancelled ones.
	 */
	public void StopTime() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	/**
	 * A uid of "0" is treated as not logged in and sends the user to login. Otherwise the answer
	 * screen gets the question id, the poster's uid and the content with its media tags already
	 * removed by getInfo2.
	 */
	public void ActAnswer() {
		if (user.getUID2().equals("0")) {
			userUtils.Login();
		} else {
			Intent intent = new Intent(context, AnswerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("talk_id", talk_id);
			bundle.putString("uid2", master);
			bundle.putString("content", content);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
		}
	}

	public void initView() {// 参数初始化
		// A pull-to-refresh stops voice playback, refetches the header info and reloads the answer
		// list.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				StopVoice();
				DATA = true;
				getInfo();// 下拉刷新时启用的方法
				listview.ReLoad();
			}
		});
	}

	/**
	 * answer_id is read again from the request rather than from the field. praise is handed to the
	 * adapter before setData so the rows are built with the latest value from getInfo2.
	 */
	public void initData() {
		String url = getString(R.string.server) + "talk/answer.jsp?sid=" + sid
				+ "&talk_id=" + talk_id + "&answer_id="
				+ user.Request("answer_id") + "&myuid=" + uid;
		Log.e("--", "url:" + url);
		adapter.praise = praise;
		Log.e("-", "praise:" + praise);
		listview.setData(adapter, url);
	}

	/**
	 * Same list URL as initData plus show_detail=1. ClickDetail switches between the two.
	 */
	public void initDataDetail() {
		String url = getString(R.string.server) + "talk/answer.jsp?sid=" + sid
				+ "&talk_id=" + talk_id + "&answer_id="
				+ user.Request("answer_id") + "&myuid=" + uid
				+ "&show_detail=1";
		Log.e("--", "url:" + url);
		adapter.praise = praise;
		Log.e("-", "praise:" + praise);
		listview.setData(adapter, url);
	}

	/**
	 * Not-logged-in users go to login. Otherwise the current like_talk value decides whether this
	 * tap adds or removes the like.
	 */
	public void Like() {
		if (user.getUID2().equals("0")) {
			userUtils.Login();
		} else {
			Load.show(context);
			String act = "add";
			if (like_talk.equals("no")) {
				act = "add";
			} else {
				act = "del";
			}
			Like(talk_id, uid, act);
		}
	}

	/**
	 * The t parameter is the current time in milliseconds, so each call requests a different URL.
	 * The reply body is not parsed: PRAISE just triggers getInfo, which rereads like_talk and
	 * like_num from the server.
	 */
	public void Like(final String id, final String uid, final String act) {
		new Thread() {
			@Override
			public void run() {
				String url = context.getString(R.string.server)
						+ "talk/like.act.jsp?id=" + id + "&uid=" + uid
						+ "&act=" + act + "&t=" + System.currentTimeMillis();
				String reply = myURL.get(url);
				if (reply.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.obtainMessage(PRAISE, reply).sendToTarget();
				}
			}
		}.start();
	}

	MyListView.ListListener listListener = new MyListView.ListListener() {// 监听列表翻页，上拉刷新
		@Override
		public void finish(int num) {
			if (num == 1) {
				String answer_id = user.Request("answer_id");
				if (answer_id == null) {
					answer_id = "0";
				}// 答案ID
				if (first && !answer_id.equals("0")) {
					adapter.showSelect();
				}
				first = false;
			}
		}
	};

	/**
	 * Parses response as question info and updates the status line, prize area and owner buttons.
	 * An sid of "-1" or empty means the question is gone. It is called from getInfo2 and, through
	 * STATE, from getState on each onStart.
	 */
	public void showState() {
		Load.close();
		try {
			JSONObject json = new JSONObject(response);
			String sid = json.getString("sid");
			if (sid.equals("-1") || sid.equals("")) {
				refresh.setVisibility(View.GONE);
				TalkDeleted();// 提问已删除
			} else {
				int price = json.getInt("price");
				int price2 = json.getInt("price2");
				// The unpaid remainder, clamped at zero. For price 50 and price2 30, refund is 20
				// and the refund button can appear; for price 30 and price2 50, refund becomes 0.
				refund = price - price2;
				if (refund < 0) {
					refund = 0;
				}
				max_price = price - price2;
				String state = json.getString("state");
				String state_text = json.getString("state_text");
				String btn_answer_text = json.getString("btn_answer_text");

				String progress = json.getString("progress");// 进度
				c_progress.setText(progress);
				// remark arrives URL-encoded as UTF-8 and is rendered as HTML with clickable
				// links. An empty remark hides the text view.
				String remark = URLDecoder.decode(json.getString("remark"),
						"UTF-8");
				if (!remark.equals("")) {
					c_remark.setVisibility(View.VISIBLE);
					c_remark.setText(user.readHTML(remark));
					c_remark.setMovementMethod(LinkMovementMethod.getInstance());// 可使内部连接跳转到外部浏览器
				} else {
					c_remark.setVisibility(View.GONE);
				}

				// A price of 0 hides the whole prize area.
				if (price == 0) {
					price_div.setVisibility(View.GONE);
				} else {
					price_div.setVisibility(View.VISIBLE);
					c_price.setVisibility(View.VISIBLE);
					c_price.setText(price + "");
				}

				c_state.setText(state_text);
				if (state.equals("start")) {
					c_state.setTextColor(getResources().getColor(R.color.green));
					c_state_icon.setImageResource(R.drawable.talk_state_start);
				}
				if (state.equals("finish")) {
					c_state.setTextColor(getResources().getColor(R.color.grey));
					c_state_icon
							.setImageResource(R.drawable.talk_state_finish);
					c_state.setEnabled(false);
					c_state.setClickable(false);
				}
				// The three closed states share the grey stop styling; pause then swaps in its own
				// icon.
				if (state.equals("stop") || state.equals("pause")
						|| state.equals("stop2")) {
					c_state.setTextColor(getResources().getColor(R.color.grey));
					c_state_icon.setImageResource(R.drawable.talk_state_stop);
					c_state.setEnabled(false);
					c_state.setClickable(false);
					if (state.equals("pause")) {
						c_state_icon
								.setImageResource(R.drawable.talk_state_pause);
					}
				}
				if (state.equals("black")) {
					c_state.setTextColor(getResources().getColor(R.color.grey));
					c_state_icon.setImageResource(R.drawable.talk_state_black);
					c_state.setEnabled(false);
					c_state.setClickable(false);
				}

				praise = json.getString("praise");
				master = json.getString("uid");
				adapter.master = master;
				// The poster matches either as the bare uid or as uid with a leading minus. Owner
				// buttons per state are as follows. start shows only pause. pause shows start and
				// delete, plus refund when refund is non-zero. stop and stop2 show delete and ask
				// again, plus refund when non-zero. finish shows delete and ask again.
				if (master.equals(uid) || master.equals("-" + uid)) {
					master_div.setVisibility(View.VISIBLE);
					master_div2.setVisibility(View.VISIBLE);
					if (state.equals("start")) {
						btn_pause.setVisibility(View.VISIBLE);
						btn_start.setVisibility(View.GONE);
						btn_del.setVisibility(View.GONE);
						btn_refund.setVisibility(View.GONE);
						btn_ask.setVisibility(View.GONE);
					}
					if (state.equals("pause")) {
						btn_pause.setVisibility(View.GONE);
						btn_start.setVisibility(View.VISIBLE);
						btn_del.setVisibility(View.VISIBLE);
						btn_ask.setVisibility(View.GONE);
						if (refund == 0) {
							btn_refund.setVisibility(View.GONE);
						} else {
							btn_refund.setVisibility(View.VISIBLE);
						}
					}
					if (state.equals("stop") || state.equals("stop2")) {
						btn_pause.setVisibility(View.GONE);
						btn_start.setVisibility(View.GONE);
						btn_del.setVisibility(View.VISIBLE);
						btn_ask.setVisibility(View.VISIBLE);
						if (refund == 0) {
							btn_refund.setVisibility(View.GONE);
						} else {
							btn_refund.setVisibility(View.VISIBLE);
						}
					}
					if (state.equals("finish")) {
						btn_pause.setVisibility(View.GONE);
						btn_start.setVisibility(View.GONE);
						btn_del.setVisibility(View.VISIBLE);
						btn_ask.setVisibility(View.VISIBLE);
						btn_refund.setVisibility(View.GONE);
					}
				} else {
					json.getString("answered");
					master_div.setVisibility(View.GONE);
					master_div2.setVisibility(View.GONE);
				}

				// The server decides the label of the answer button; an empty label hides it.
				if (btn_answer_text.equals("")) {
					btn_answer.setVisibility(View.GONE);
				} else {
					btn_answer.setVisibility(View.VISIBLE);
					btn_answer.setText(btn_answer_text);
				}
			}
		} catch (final JSONException e) {
			MyToast.show(context, e.toString());
		} catch (UnsupportedEncodingException e2) {
		}
	}

	/**
	 * Runs the request on a plain thread and posts INFO with the reply, or -1 when myURL returns
	 * "error". getInfo2 then runs on the main thread.
	 */
	public void getInfo() {
		t1 = System.currentTimeMillis();
		new Thread() {
			public void run() {
				String url = getString(R.string.server)
						+ "/talk/info.jsp?id=" + talk_id + "&uid=" + uid
						+ "&version_code=" + user.getVersionCode();
				String reply = myURL.get2(url);
				t2 = System.currentTimeMillis();
				MyLog.show("test:t=" + (t2 - t1));
				Log.e("-", "myurl:" + url);
				if (reply.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.obtainMessage(INFO, reply).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Handles the INFO reply. It logs a view, closes the loader and spinner, then fills the header
	 * from response. Here an sid of "-2" or empty means deleted.
	 */
	public void getInfo2() {
		TalkNotify.getInstance(context).add("talk_id=" + talk_id + "&uid=" + uid + "&state=view");
		Load.close();
		refresh.setRefreshing(false);
		TextView c_nick = (TextView) findViewById(R.id.nick);// 昵称 “匿名” 也是
		RoundImageView head = (RoundImageView) findViewById(R.id.head);
		TextView like_num = (TextView) findViewById(R.id.like_num);
		ImageView like_icon = (ImageView) findViewById(R.id.like_icon);
		try {
			JSONObject json = new JSONObject(response);
			String sid = json.getString("sid");

			if (sid.equals("-2") || sid.equals("")) {
				refresh.setVisibility(View.GONE);
				TalkDeleted();// 提问已删除
			} else {
				int t1 = json.getInt("price");
				int t2 = json.getInt("price2");
				refund = t1 - t2;
				// like_talk and like_num decide the heart icon, and a count of zero hides the
				// number.
				like_talk = json.getString("like_talk");
				int num = json.getInt("like_num");
				if (num == 0) {
					like_num.setVisibility(View.GONE);
				}

				String detail = json.getString("btn_detail");
				String anon = json.getString("anon");
				adapter.anon = anon;

				like_num.setText(num + "");
				if (like_talk.equals("no")) {
					like_icon.setImageResource(R.drawable.talk_praise_false);
				} else {
					like_icon.setImageResource(R.drawable.talk_praise_true);
				}

				max_price = refund;
				json.getString("state");
				json.getString("state_text");
				json.getString("answers");

				praise = json.getString("praise");
				master = json.getString("uid");
				adapter.master = master;
				uid2 = master;

				// Content is URL-decoded, then its first img tag is pulled out before clearTag
				// strips every img and voice tag for display.
				String line = json.getString("content");
				line = URLDecoder.decode(line, "UTF-8");// 解码
				content = line;
				String img = getImg(content);
				getVoice(content);
				content = clearTag(content);

				ImageView c_img = (ImageView) findViewById(R.id.img);
				// The image is only shown to master_role users; for everyone else img is blanked
				// and the view hidden.
				if (!master_role) {
					img = "";
				}
				if (img.equals("")) {
					c_img.setVisibility(View.GONE);
				} else {
					c_img.setVisibility(View.VISIBLE);
					// The full URL is stored as the view's content description, which img_click
					// reads back to open the viewer.
					img = context.getString(R.string.img) + img;

					Log.e("--", "url:" + img);
					Glide.with(context.getApplicationContext()).load(img)
							.placeholder(R.drawable.empty).into(c_img);
					c_img.setContentDescription(img);
					c_img.setOnClickListener(img_click);
				}

				title = json.getString("title");
				title = URLDecoder.decode(title, "UTF-8");// 解码

				setText(R.id.nick, json.getString("nick"));
				setHead(json.getString("head"));
				setText(R.id.nick, json.getString("nick"));
				setText(R.id.time, json.getString("time"));
				setText(R.id.c_answer, json.getString("answer"));
				setText(R.id.view_num, json.getString("view_num") + "次阅读");
				head.setContentDescription(master + "");
				c_nick.setContentDescription(master + "");
				// For anonymous questions the head and nick carry "0" instead of the poster's uid,
				// and talkUtils.user_click reads that description on tap.
				if (anon.equals("yes")) {
					head.setContentDescription("0");
					c_nick.setContentDescription("0");
				}
				c_nick.setOnClickListener(talkUtils.user_click);
				head.setOnClickListener(talkUtils.user_click);

				String gender = json.getString("gender");
				String age = json.getString("age");
				c_age.setText(gender, age);

				c_title = (TextView) findViewById(R.id.title);
				c_content = (TextView) findViewById(R.id.content);
				btn_detail = (TextView) findViewById(R.id.btn_detail);
				if (detail.equals("")) {
					btn_detail.setVisibility(View.GONE);
				} else {
					btn_detail.setVisibility(View.VISIBLE);
				}

				c_content.setText(content);
				c_title.setText(title);
				c_content.setOnLongClickListener(long_content);

				// showState reads the same response, so the status area is refreshed in the same
				// pass as the header.
				showState();
			}
		} catch (final JSONException e) {
			MyToast.show(context, e.toString());
		} catch (UnsupportedEncodingException e2) {
		}
		// Placed after the try block, so the answer list is loaded even when parsing threw or the
		// question was reported deleted.
		initData();
	}

	/**
	 * Fetches the same info URL as getInfo but through myURL.get, and posts STATE so only the
	 * status and owner controls are redrawn.
	 */
	public void getState() {
		new Thread() {
			public void run() {
				String url = getString(R.string.server)
						+ "/talk/info.jsp?id=" + talk_id + "&uid=" + uid
						+ "&version_code=" + user.getVersionCode();
				String reply = myURL.get(url);
				Log.e("-", "myurl:" + url);
				if (reply.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.obtainMessage(STATE, reply).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Last action sent by Act; Act2 uses it to decide how to read the server's code and msg.
	 */
	String act = "";

	/**
	 * The button label is the toggle state: without "关闭" it loads the detailed list and changes
	 * the label, otherwise it reloads the plain list.
	 */
	public void ClickDetail() {
		TextView btn = (TextView) findViewById(R.id.btn_detail);
		String btn_text = btn.getText().toString();
		if (btn_text.indexOf("关闭") == -1) {
			initDataDetail();
			btn.setText("关闭详情");
		} else {
			initData();
			btn.setText("奖金分配详情");
		}
	}

	public void onClick(View v) {
		// List scrolling is turned off on any click here and turned back on in onStart.
		listview.setScroll(false);
		switch (v.getId()) {
		case R.id.like_div:
			Like();
			break;
		case R.id.view_num:{
			Intent intent = new Intent(context, TalkViewActivity.class);// 跳转活动对象
			Bundle bundle = new Bundle();
			bundle.putString("talk_id", talk_id);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			break;
		}
		case R.id.btn_detail:
			ClickDetail();
			break;
		case R.id.btn_ask: {
			Intent intent = new Intent(context, AskActivity.class);// 跳转活动对象
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("content", content);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			break;
		}
		// Refund goes straight to the refund-info request; the confirmation comes later from
		// RefundAsk using the server's message.
		case R.id.btn_refund:
			Act("refund-info");
			break;
		case R.id.btn_answer:
			ActAnswer();
			break;
		// Pause and delete are confirmed through ActAsk, while start is sent without a dialog.
		case R.id.btn_pause:
			ActAsk("pause");
			break;
		case R.id.btn_start:
			Act("start");
			break;
		case R.id.btn_del:
			ActAsk("del");
			break;
		// Clears the shaken title button set by getMessage, then refreshes exactly like
		// pull-to-refresh.
		case R.id.title_button:
			mytitle.setButton("");
			StopVoice();
			DATA = true;
			getInfo();// 下拉刷新时启用的方法
			listview.ReLoad();
			break;
		}
	}

	/**
	 * Chooses the confirmation text for the action. Delete with refund left over skips the dialog
	 * and asks the server for refund-info instead, so money is handled first. For refund 20, the
	 * refund text shows 20 as the remaining amount. Only the ok choice calls Act.
	 */
	public void ActAsk(final String act) {
		String msg = "";
		if (act.equals("stop")) {
			msg = "确定要停止吗？";
		}
		if (act.equals("pause")) {
			msg = "确定要暂停吗？";
		}
		if (act.equals("del")) {
			if (refund != 0) {
				Act("refund-info");
				return;
			} else {
				msg = "确定要删除吗？";
			}
		}
		if (act.equals("clear")) {
			msg = "确定要彻底删除吗？";
		}
		if (act.equals("refund")) {
			msg = "还剩余" + refund + "元奖金没有发放，确定要退款吗？";
		}

		MsgDialog ad2 = new MsgDialog(context, "温馨提示", msg, "", "取消", "确定");
		ad2.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String value) {
				if (value.equals("ok")) {
					Act(act);
				}
			}
		};
		ad2.show();
	}

	/**
	 * Stores act for Act2, shows the loader and sends uid, question id and act to act.jsp on a
	 * background thread. The reply goes to Act2 through ACT, or to -1 when myURL returns "error".
	 */
	public void Act(final String act) {
		this.act = act;
		Load.show(context);
		new Thread() {
			@Override
			public void run() {
				String url = context.getString(R.string.server)
						+ "talk/act.jsp";
				url += "?uid=" + uid + "&id=" + talk_id + "&act=" + act;
				MyLog.show(url);
				String reply = myURL.get(url);
				if (reply.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.obtainMessage(ACT, reply).sendToTarget();
				}
				Log.e("--", "myurl:" + url);
			}
		}.start();
	}

	/**
	 * When the reply is not JSON, code and msg stay empty and none of the result branches fire,
	 * but the info is still reloaded.
	 */
	public void Act2() {
		String act2 = "";
		String msg = "";
		try {
			JSONObject json = new JSONObject(response);
			act2 = json.getString("code");
			msg = json.getString("msg");
		} catch (JSONException e) {
		}

		if (act.equals("del") || act.equals("clear")) {
			if (act2.equals("ok")) {
				MyToast.show(context, "删除成功");
				finish();
			}
			// The server refused the delete because money is left; the dialog offers to start the
			// refund flow.
			if (act2.equals("del-fail-refund") || act2.equals("clear-fail-refund")) {
				DelFailAskRefund(msg);
			}
		}
		// Refund chain: refund-info returns a message, RefundAsk confirms it, Act("refund") runs,
		// and this branch shows the final result.
		if (act.equals("refund-info")) {
			RefundAsk(msg);
		}
		if (act.equals("refund")) {
			Alert.show(context, msg);
		}

		DATA = false;
		if (act.equals("del")) {
			DATA = true;// 跳转刷新
		}
		// Runs after every action, including after finish() on a successful delete.
		getInfo();
	}

	/**
	 * Confirming requests refund-info, which leads on to RefundAsk.
	 */
	public void DelFailAskRefund(String msg) {
		MsgDialog ad2 = new MsgDialog(context, "温馨提示", msg, "取消", "去退款");
		ad2.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String value) {
				if (value.equals("ok")) {
					Act("refund-info");
				}
			}
		};
		ad2.show();
	}

	/**
	 * Confirming sends the actual refund action.
	 */
	public void RefundAsk(String msg) {
		MsgDialog ad2 = new MsgDialog(context, "温馨提示", msg, "取消", "确定");
		ad2.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String value) {
				if (value.equals("ok")) {
					Act("refund");
				}
			}
		};
		ad2.show();
	}

	/**
	 * Message codes for handler. -1 is used for network errors, so these values must stay distinct
	 * from it and from each other.
	 */
	final static int INFO = 1;
	final static int ACT = 4;
	final static int CHECK = 7;
	final static int TIME = 8;
	final static int PRAISE = 6;
	final static int STATE = 9;

	/**
	 * Created during field initialisation on the main thread, so it runs there and may touch
	 * views. Background threads and the timer only post to it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only String payloads replace response; TIME and -1 messages leave the last reply in
			// place.
			if (msg.obj instanceof String) {
				response = (String) msg.obj;
			}
			switch (msg.what) {
			case -1:
				user.NetError();
				Load.close();
				refresh.setRefreshing(false);
				break;
			case INFO:
				getInfo2();
				break;
			case TIME:
				showTime();
				break;
			case STATE:
				showState();
				break;
			case ACT:
				Act2();
				break;
			// A like reply is not parsed; the full info is fetched again to show the new icon and
			// count.
			case PRAISE:
				getInfo();
				break;
			}
		}
	};

	/**
	 * "home" stops voice playback, and the JSON parse that follows then fails silently. A notify
	 * for this same talk_id stops Play, shakes a refresh prompt in the title and closes the
	 * floating message after 2000 ms. The superclass always gets the message too.
	 */
	@Override
	public void getMessage(String msg) {
		if (msg.equals("home")) {
			StopVoice();
		}
		String type = "";
		try {
			JSONObject json;
			json = new JSONObject(msg);
			type = json.getString("type");
			if (type.equals("msg")) {
				String act = json.getString("act");
				if (act.equals("notify")) {
					String t = "";
					String i = "";
					if (json.has("item")) {
						i = json.getString("item");
					}
					if (json.has("talk_id")) {
						t = json.getString("talk_id");
					}
					if (i.equals("talk") && t.equals(talk_id)) {
						show = false;
						Play.getInstance(context).stop();
						mytitle.setButtonAndShake("又有新的回答 点击刷新");
						Handler handler = new Handler();
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								MsgFloat.getInstance(context).close();
							}
						};
						handler.postDelayed(runnable, 2000);
					}
				}
			}
		} catch (JSONException e) {
		}
		super.getMessage(msg);
	}

	public void StopVoice() {
		YunPlayer.getInstance(context).Stop();
	}

	/**
	 * Compares the foreground task's top class name with this class's simple name. Any exception,
	 * such as an empty task list, yields false. Recent Android versions only report the caller's
	 * own tasks from getRunningTasks.
	 */
	private boolean isTopActivity() {
		boolean isTop = false;
		try { // 获取当前最前端activity名字 再与本对象类名对比
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			MyLog.show(cn.getClassName());
			isTop = cn.getClassName().contains(context.getClass().getSimpleName());
		} catch (Exception e) {
		}
		return isTop;
	}

	/**
	 * The view timer always stops here; voice keeps playing only while this activity is still the
	 * top one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		StopTime();
		if (!isTopActivity()) {// 不在最前端，应用退出时停止播放
			StopVoice();
		}
	}

	/**
	 * Re-enables scrolling and hands the list and adapter to the YunPlayer singleton. It then
	 * refetches the state, because actions taken on other screens may have changed it.
	 */
	@Override
	public void onStart() {
		listview.setScroll(true);
		YunPlayer.getInstance(context).myListView = listview;
		YunPlayer.getInstance(context).adapter = adapter;
		getState();
		super.onStart();
	}

	/**
	 * Opens a list dialog whose items come from a JSON string with single-quoted keys, which
	 * org.json accepts. Normal users get only copy; master_role adds picture text, convert, full
	 * delete, web and settings. Returning false leaves the long click unconsumed.
	 */
	View.OnLongClickListener long_content = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			final ListDialog ld = new ListDialog(context);// 实例化对象
			ld.show();// 显示
			ld.setTitle("none");
			ld.listener = new ListDialog.ListDialogListener() {
				@Override
				public void Select(String id, String value) {
					ld.dismiss();
					// Both copy and picture text use the title and content currently shown in the
					// header, joined by a newline.
					String msg = c_title.getText().toString() + "\n"
							+ c_content.getText().toString();
					if (id.equals("copy")) {
						ClipboardManager cmb = (ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(msg);
						MyToast.show(context, "复制成功");
					}
					if (id.equals("pic")) {// 配图功能
						Intent intent = new Intent(context,
								PicTextActivity.class);
						Bundle bundle = new Bundle();// 参数包对象
						bundle.putString("text", msg);
						bundle.putString("type", "talk");
						bundle.putString("id", talk_id);
						intent.putExtras(bundle);
						context.startActivity(intent);
						overridePendingTransition(R.anim.activity_open_enter,
								R.anim.activity_open_exit);
					}
					if (id.equals("convert")) {// 转换成文章
						Convert();
					}
					if (id.equals("clear")) {// 彻底删除
						ActAsk("clear");
					}
					if (id.equals("web")) {// 修改访问页面内容
						TalkWeb();
					}
					if (id.equals("set")) {// Set
						TalkSet();
					}
				}
			};
			String data = "[{'id':'copy','value':'复制'}]";
			if (master_role) {
				data = "[{'id':'pic','value':'配图'},{'id':'copy','value':'复制'},{'id':'convert','value':'文章转换'},{'id':'clear','value':'彻底删除'},{'id':'web','value':'Web'},{'id':'set','value':'Set'}]";
			}

			JSONArray array2 = new JSONArray();
			try {
				array2 = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ld.SetJSON(array2);

			return false;
		}
	};

	/**
	 * The ok choice closes the screen, since there is nothing left to show.
	 */
	public void TalkDeleted() {// 提问已删除
		MsgDialog ad2 = new MsgDialog(context, "温馨提示", "该问题已经删除", "", "确定");
		ad2.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String value) {
				if (value.equals("ok")) {
					finish();
				}
			}
		};
		ad2.show();
	}

	public void TalkSet() {// 设置
		Intent intent = new Intent(context, TalkSetActivity.class);// 跳转活动对象
		Bundle bundle = new Bundle();
		bundle.putString("id", talk_id);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}

	public void TalkWeb() {// 访问说明
		Intent intent = new Intent(context, TalkWebActivity.class);// 跳转活动对象
		Bundle bundle = new Bundle();
		bundle.putString("id", talk_id);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}

	/**
	 * Rounds to the nearest pixel; at density 2.75, 10dp becomes 27.5 + 0.5, cast to 28.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The head path is appended to the image server prefix. Glide is only called on the main
	 * thread, and any exception is swallowed, leaving the previous image.
	 */
	public void setHead(String head) {
		final RoundImageView img = (RoundImageView) findViewById(R.id.head);
		String server = getString(R.string.img);
		try {
			if (Util.isOnMainThread()) {
				Glide.with(context).load(server + head).crossFade(10).into(img);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds t to the count shown in c_answer and writes it back in the same text. Every non-digit
	 * is stripped to read the number, and every digit run is then replaced. For "12条讨论" and t = -1
	 * this gives "11条讨论"; results below zero become 0. Text with no digits makes Integer.valueOf
	 * throw.
	 */
	public void ChangeReplyNum(int t) {// 修改讨论数目
		String num = getValue(R.id.c_answer);// 从text读取int type
		Pattern pattern = Pattern.compile("[^0-9]");
		Matcher matcher = pattern.matcher(num);
		String digits = matcher.replaceAll("").trim();// 替代后删除首尾空格成为int

		int t2 = Integer.valueOf(digits) + t;
		if (t2 <= 0) {
			t2 = 0;
		}

		Pattern p = Pattern.compile("[0-9]+");
		setText(R.id.c_answer, p.matcher(num).replaceAll(t2 + ""));
	}

	/**
	 * The id must belong to a TextView in the current layout; findViewById searches the activity's
	 * content view, which includes the list header.
	 */
	public void setText(int id, String text) {
		TextView c = (TextView) findViewById(id);
		c.setText(text);
	}

	public String getValue(int id) {
		TextView c = (TextView) findViewById(id);
		return c.getText().toString();
	}

	/**
	 * Returns only the first [img:...] payload, or "" when there is none; "hi [img:a/b.jpg]"
	 * yields "a/b.jpg".
	 */
	public String getImg(String line) {
		String img = "";
		Pattern p = Pattern.compile("\\[img:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(line);
		while (m.find()) {
			String code = m.group();
			code = code.replaceAll("\\[img:|\\]", "");
			img = code;
			break;
		}
		return img;
	}

	/**
	 * Removes every img and voice tag and leaves the text around them; "hi [voice:v.mp3] there"
	 * becomes "hi  there".
	 */
	public String clearTag(String line) {
		Pattern p = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(line);
		line = m.replaceAll("");
		return line;
	}

	/**
	 * Same extraction as getImg for the first voice tag; getInfo2 calls it without using the
	 * result.
	 */
	public String getVoice(String line) {
		String voice = "";
		Pattern p = Pattern.compile("\\[voice:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(line);
		while (m.find()) {
			String code = m.group();
			code = code.replaceAll("\\[voice:|\\]", "");
			voice = code;
			break;
		}
		return voice;
	}

	/**
	 * Opens the photo viewer with a one-item list holding the full image URL stored in the clicked
	 * view's content description; ArrayList is serializable, so the cast holds.
	 */
	public View.OnClickListener img_click = new View.OnClickListener() {// 显示原图
		@Override
		public void onClick(View v) {
			String url = v.getContentDescription().toString();
			Intent intent = new Intent(context, PhotoViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "talk");
			List<Pic> pics = new ArrayList<Pic>();
			pics.add(new Pic(url));
			bundle.putSerializable("pics", (Serializable) pics);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
		}
	};

	/**
	 * Passes only the question id; the target screen gets everything else itself.
	 */
	public void Convert() {// 转换成文章
		Intent intent = new Intent(context, ConvertActivity.class);// 跳转活动对象
		Bundle bundle = new Bundle();
		bundle.putString("id", talk_id);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}
}
