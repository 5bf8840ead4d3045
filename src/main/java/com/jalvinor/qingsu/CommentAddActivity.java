/*
 * Lets the user give a five-star score with optional labels and a remark, then posts it and sends
 * a notice to the rated user. onCreate reads the ids, and getInfo loads five label lists, one per
 * score. Touching the star row sets score and swaps in that score's labels. Add, Add2, Notify and
 * Notify2 run as a chain: each network call runs on a worker thread, stores its reply in response,
 * and posts a code whose handler case runs the next step on the main thread. A reply of "error" at
 * any step goes to the -1 case instead.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.my.FlowLayout;
import com.ralvatia.Notify;
import com.my.Label;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.Pop;
import com.my.Star;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class CommentAddActivity extends MyActivity {

	Star star1,star2,star3,star4,star5;
	/**
	 * Holds star1 to star5 in that order; Touch walks them by index, so index i is the star for
	 * score i+1.
	 */
	Star[] stars;
	/**
	 * Runs from 1 to 5. It starts at 5 to match the five stars checked in onCreate, and Add posts
	 * it as-is.
	 */
	int score = 5;
	FlowLayout layout;
	Context context = null;
	/**
	 * Created with no looper argument, so it is bound to the main thread that builds the activity
	 * and each worker thread hands its result back here. Case -1 closes any loading or popup and
	 * reports a network error; INFO, ADD and NOTIFY run the second half of their step.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case -1:
					Load.close();
					Pop.close();
					user.NetError();
					break;
				case INFO:
					getInfo2();
					break;
				case ADD:
					Add2();
					break;
				case NOTIFY:
					Notify2();
					break;
			}
		}
	};
	/**
	 * Shared by every worker thread and handler step, and each request overwrites it. A handler
	 * step therefore parses the reply of the request that posted its message, as long as the steps
	 * run one at a time.
	 */
	String response = "";
	MyEditText c_remark;
	User user;
	String item = "",uid,uid2,talk_id,answer_id;
	public String duration="",role="angel";
	String grade,label1,label2,label3,label4,label5,comment,remark="",comment_btn="",labels = "";
	LinearLayout star_div;
	static final int INFO = 1,ADD = 2,NOTIFY=3;
	/**
	 * ls holds the five comma-separated label lists from info.jsp, indexed by score minus one.
	 */
	String[] ls,gs;
	JSONObject json;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_add);

		context = this;
		user = new User(this);
		star1 = (Star)findViewById(R.id.star1);
		star2 = (Star)findViewById(R.id.star2);
		star3 = (Star)findViewById(R.id.star3);
		star4 = (Star)findViewById(R.id.star4);
		star5 = (Star)findViewById(R.id.star5);
		star_div = (LinearLayout) findViewById(R.id.star_div);

		stars = new Star[]{
				star1,star2,star3,star4,star5
		};
		star_div.setOnTouchListener(touchListener);
		for(int i=0;i<5;i++) {
			stars[i].setChecked(true);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		layout = (FlowLayout) findViewById(R.id.layout);
		c_remark = (MyEditText)findViewById(R.id.remark);
		// The ids come in the extras, as CommentDialog's setData takes them.
		if(user.Request("item")!=null) item = user.Request("item");
		// Unlike item, these keep whatever Request returns, null included, and are pasted into the
		// add and notify URLs.
		uid = user.Request("uid");
		uid2 = user.Request("uid2");
		talk_id = user.Request("talk_id");
		answer_id = user.Request("answer_id");
		getInfo();
	}

	public void getInfo() {
		Load.show(context);
		new Thread() {
			public void run() {
				String url = context.getString(R.string.server) + "/comment/info.jsp?t="+ System.currentTimeMillis()+"&item="+item+"&role="+role;
				MyLog.show(url);
				MyLog.show("2"+url);
				response = myURL.get(url);
				MyLog.show(response);
				// A reply equal to "error" is the failure signal; any other text goes on to be
				// parsed as JSON.
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}
	/**
	 * Fills ls from the JSON reply and shows the labels at index 4, which matches the default
	 * score of 5. If parsing fails, ls stays null and Touch then skips select.
	 */
	public void getInfo2() {
		MyToast.show(context,response);
		Load.close();
		try{
			json = new JSONObject(response);
			grade = json.getString("grade");
			label1 = json.getString("label1");
			label2 = json.getString("label2");
			label3 = json.getString("label3");
			label4 = json.getString("label4");
			label5 = json.getString("label5");


			ls = new String[]{
					label1,label2,label3,label4,label5
			};
			gs = grade.split(",");
			select(4);

		} catch (JSONException e) {
			MyToast.show(context,e.toString());
		}
	}
	/**
	 * t is a score index from 0 to 4. Each comma-separated entry becomes one Label tagged with its
	 * position: "a,b,c" gives three labels tagged 0, 1 and 2. An empty list string still yields
	 * one label with empty text, since splitting "" returns one empty element.
	 */
	public void select(int t) {
		layout.removeAllViews();
		String str1 = ls[t];
		String[] ls2 = str1.split(",");
		MyToast.show(context,str1);

		getLayoutInflater();
		for (int i = 0;i<ls2.length ;i++ ) {
			Label label = new Label(context);
			label.setText(ls2[i]);
			layout.addView(label);
			label.setTag(i);
		}
	}

	//提交反馈 START
	//增加好评反馈
	public void Add() {
		remark = c_remark.getText().toString();
		int count = layout.getChildCount();
		labels = "";
		// Builds labels with a comma before each checked label: checked "a" and "c" give ",a,c",
		// and none checked leaves it empty.
		for(int i=0;i<count;i++) {
			Label label = (Label)layout.getChildAt(i);
			boolean b = label.isChecked();
			if(b) {
				labels += ","+label.getText().toString();
			}
		}
		// The popup stays open through the whole add and notify chain; only Notify2 or the -1
		// handler case closes it.
		Pop.show(context, "loading", "正在发布");
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("item", item);
				map.put("score", score+"");
				map.put("labels", labels);
				map.put("remark", remark);

				String url = context.getString(R.string.server)
						+ "comment/add.talk.jsp?uid=" + uid+"&uid2="+uid2+"&talk_id="+talk_id+"&answer_id="+answer_id;

				// Only item "chat" switches to the chat endpoint, which sends duration as content;
				// every other item uses the talk endpoint with its talk and answer ids.
				if(item.equals("chat")) {
					url = context.getString(R.string.server)
							+ "comment/add.chat.jsp?uid=" + uid+"&uid2="+uid2+"&content="+duration;
				}
				response = myURL.post(url, map);
				MyLog.show(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}

	/**
	 * Copies labels and comment_btn from the add reply. If parsing fails it only logs, keeps the
	 * earlier values, and still goes on to Notify.
	 */
	public void Add2() {
		MyLog.show(response);
		try{
			JSONObject json = new JSONObject(response);
			labels = json.getString("labels");
			comment_btn = json.getString("comment_btn");
		} catch (JSONException e) {
			MyLog.show("labesl:"+e.toString());
		}
		MyLog.show("labels:"+labels+"-btn:"+comment_btn);
		Notify();
	}
	//发送xx评论了你的xx通知：
	public void Notify() {
		new Thread() {
			public void run() {
				// item is always talk here, whatever item the activity was opened with.
				String url = context.getString(R.string.server)
						+ "comment/notify.info.jsp?item=talk&uid="+uid+"&uid2="+uid2+"&t="+ System.currentTimeMillis();
				MyLog.show(url);
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(NOTIFY);
				}
			}
		}.start();
	}
	public void Notify2() {
		// notify starts as "yes", so a reply that fails to parse still leads to a send. The ids,
		// nick and head then stay empty or keep the values read before the failure.
		String n_uid = "",n_uid2 = "",nick = "",head="",notify = "yes";
		String	content = "评价了您";
		if(item.equals("talk")) {
			content += "的回答";
		} else {
		}
		try{
			JSONObject json = new JSONObject(response);
			n_uid = json.getString("uid");
			n_uid2 = json.getString("uid2");
			nick = json.getString("nick");
			head = json.getString("head");
			notify = json.getString("notify");
			// A head without "http" in it is taken as a path and prefixed with the server_img
			// base.
			if(head.indexOf("http")==-1) {
				head = context.getString(R.string.server_img)+head;
			}

		} catch (JSONException e) {

		}
		String t = System.currentTimeMillis()+"";
		if(notify.equals("yes")) {
			String action = "com.jalvinor.qingsu.CommentActivity?uid="+n_uid2;
			Notify.getInstance(context).send(n_uid, n_uid2, nick, head, "visit", content, action,t);
		}
		Pop.close();
		MyToast.showOK(context,"评价成功");
	}

	//提交反馈 END
	public void submit() {
		MyToast.show(context,"score:"+score);
	}

	public void onClick(View view) {
		int i = view.getId();
		switch(i) {
			case R.id.title_button:
				submit();
				break;

		}
	}
	float down_x;
	boolean move = false;

	/**
	 * Every touch event, moves included, passes its x to Touch. Returning true consumes the down
	 * event, so star_div keeps getting the rest of the gesture.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			Touch(x);
			return true;
		}

	};
	// 按触摸位置设置评分，第一颗星始终选中
	public void Touch(float x) {
		// score ends as the count of stars whose left edge is left of x, at least 1. Past stars 1
		// to 3 but not 4 gives 3.
		int old = score;
		score = 1;
		for(int i=0;i<5;i++) {
			Star star = stars[i];
			// getX is the star's left edge in its parent's coordinates, compared with the touch x
			// from star_div's listener.
			if(x>star.getX()) {
				score = i+1;
				star.setChecked(true);
			} else {
				star.setChecked(false);
			}
			if(i==0) {
				star.setChecked(true);
			}
		}
		// Labels are rebuilt only when the score changed and the label lists have loaded; score 3
		// shows ls[2].
		if(score!=old && ls!=null) {
			select(score-1);
		}
	}
}
