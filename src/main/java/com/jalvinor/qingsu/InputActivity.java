/*
 * Edits one profile text value chosen by the item extra: nick, job, qq or topic. The title button
 * runs the matching method, which validates the input, shows a wait dialog and posts to the server
 * on a background thread. Each thread stores the reply in the shared response field and signals
 * the main-thread handler with a message code, and the handler updates the UI and sets result code
 * 9 with the content. For topic, a category list is fetched first and rendered as checkable views,
 * one of which must be selected before the server checks the tag.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyTitle;
import com.my.Pop;
import com.my.TopicView;

import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class InputActivity extends MyActivity {
	// 通过myURL，异步提交的代码
	Context context;
	MyEditText text;
	User user;
	String sid;
	String item;
	String content = "";
	String response;
	FlowLayout flow;
	MyTitle title;
	LinearLayout topic_div;
	/**
	 * Message codes for the handler; -1 is used for a network error on any path.
	 */
	final static int UPDATE = 1;
	final static int TOPIC = 2;
	final static int TYPE = 3;
	/**
	 * Currently selected topic category; null until the user taps one.
	 */
	public TopicView cur = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);
		context = this;
		user = new User(this);
		sid = user.getSID();
		// item decides both the labels set below and which save method the title button calls.
		item = user.Request("item");
		title = (MyTitle) findViewById(R.id.title);
		flow = (FlowLayout) findViewById(R.id.flow);
		topic_div = (LinearLayout) findViewById(R.id.topic_div);
		text = (MyEditText) findViewById(R.id.text);
		if (item.equals("nick")) {
			title.setText("修改昵称");
			text.setHint("请输入昵称");
		}
		if (item.equals("topic")) {
			topic_div.setVisibility(View.VISIBLE);
			getTopicType();
			title.setText("添加话题");
			text.setHint("请输入标签");
		}
		if (item.equals("job")) {
			title.setText("修改职业");
			text.setHint("请输入职业");
		}
		// Pre-fills the editor with the value passed in by the caller.
		content = user.Request("content");
		text.setText(content);
		text.edit_text.requestFocus();
		View edit = text.edit_text;
		edit.setFocusable(false);
		edit.setFocusable(true);
		edit.setFocusableInTouchMode(true);
		edit.requestFocus();
		// The always-visible soft input mode shows the keyboard when the window opens, with focus
		// already in the editor.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	public void getTopicType() {
		new Thread() {
			public void run() {
				// The current time as a query parameter makes each request URL differ.
				String mynum = System.currentTimeMillis() + "";
				String myurl = getString(R.string.server) + "/file/topic.type.jsp?t=" + mynum;
				response = myURL.get(myurl);
				// myURL.get signals failure with the literal string "error"; any other reply is
				// taken as the category list.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(TYPE);
				}
			}
		}.start();
	}
	public void getTopicType2() {
		// The reply is a comma-separated list with one TopicView per entry, e.g. "a,b,c" gives
		// three views; this runs on the main thread through the handler because it adds views.
		String[] temp = response.split(",");
		for (int i = 0; i < temp.length; i++) {
			TopicView topic = new TopicView(context, "my", temp[i]);
			flow.addView(topic);
			topic.setOnClickListener(clickListener);
		}
	}
	public void Topic() {
		if(cur==null) {
			MyToast.show(context, "请选择话题分类");
			return;
		}
		cur.getTopicType();
		content = text.getText();
		if (content.equals("")) {
			MyToast.show(context, "标签不能空");
			return;
		}
		Load.show(context);
		new Thread() {
			public void run() {
				Map params = new HashMap();
				params.put("sid", sid);
				params.put("content", content);
				String myurl = getString(R.string.server) + "file/tag.check.jsp";
				// Writes the shared response field from this worker thread; the handler reads it
				// only after the message below arrives.
				response = myURL.post(myurl, params);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(TOPIC);
				}
			}
		}.start();
	}
	public void Topic2() {
		Load.close();
		// The server answers "ok" to accept the tag; any other text is shown to the user as the
		// reason.
		if (response.equals("ok")) {
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			// The returned content joins tag and category, e.g. tag "run" in category "sport"
			// gives "run(sport)".
			bundle.putString("content", content+"("+cur.getTopicType()+")");
			user.Log(response);
			intent.putExtras(bundle);
			// Result code 9 is what the caller receives together with the bundle.
			setResult(9, intent);
			finish();
		} else {
			//提示框
			Alert.show(context, response);
		}
	}

	public void Nick() {
		content = text.getText();
		if (content.equals("")) {
			MyToast.show(context, "昵称不能空");
			return;
		}
		// length counts UTF-16 chars, so ten Chinese characters pass and eleven are refused.
		if (content.length() > 10) {
			MyToast.show(context, "昵称不能超过10个字符");
			return;
		}

		Pop.show(context,"loading","正在保存");
		new Thread() {
			public void run() {

				Map params = new HashMap();
				params.put("sid", sid);
				// The server column to update; Job and QQ differ from this method only in this
				// value and their checks.
				params.put("colum", "nick");
				params.put("content", content);
				String myurl = getString(R.string.server) + "file/update.one.jsp";
				response = myURL.post(myurl, params);

				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(UPDATE);
				}
			}
		}.start();

	}
	public void Job() {
		content = text.getText();
		if (content.equals("")) {
			MyToast.show(context, "职业不能空");
			return;
		}

		Pop.show(context,"loading","正在保存");
		new Thread() {
			public void run() {

				Map params = new HashMap();
				params.put("sid", sid);
				params.put("colum", "job");
				params.put("content", content);
				String myurl = getString(R.string.server) + "file/update.one.jsp";
				response = myURL.post(myurl, params);

				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(UPDATE);
				}
			}
		}.start();

	}
	public void QQ() {
		content = text.getText();
		if (content.equals("")) {
			MyToast.show(context, "昵称不能空");
			return;
		}

		Pop.show(context,"loading","正在保存");
		new Thread() {
			public void run() {

				Map params = new HashMap();
				params.put("sid", sid);
				params.put("colum", "qq");
				params.put("content", content);
				String myurl = getString(R.string.server) + "file/update.one.jsp";
				response = myURL.post(myurl, params);

				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(UPDATE);
				}
			}
		}.start();

	}
	
	//点击后的处理方法
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Unchecks the previous choice so at most one category is checked.
			if (cur != null) {
				cur.setChecked(false);   //当前已经选择的要变成取消
			}
			cur = (TopicView) view;  //新的当前已经选择的类别
			cur.setChecked(true);    //要变成被选择
		}
	};
	
	/**
	 * For an item other than these four values, the title button does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
			if (item.equals("nick"))
				Nick();
			if (item.equals("qq"))
				QQ();
			if (item.equals("topic"))
				Topic();
			if (item.equals("job"))
				Job();
			break;
		}
	}

	/**
	 * Created on the main thread, so its messages run there and can touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				// On "ok" the caller's result carries res "ok" and the new content; any other
				// reply closes the wait dialog and is shown as an alert.
				if (response.equals("ok")) {
					Pop.show(context,"ok2","保存成功");
					Intent intent = getIntent();
					Bundle bundle = new Bundle();
					bundle.putString("res", "ok");
					bundle.putString("content", content);
					intent.putExtras(bundle);
					setResult(9, intent);
				} else {
					//关闭等待框
					Pop.close();
					//提示框
					Alert.show(context, response);
				}
				break;
			case TOPIC:
				Topic2();
				break;
			case TYPE:
				getTopicType2();
				break;
			case -1:
				// Both dialogs are closed because -1 can come from the topic check, which uses
				// Load, or an update, which uses Pop.
				Load.close();
				Pop.close();
				user.NetError();
				break;
			}
		}
	};
}
