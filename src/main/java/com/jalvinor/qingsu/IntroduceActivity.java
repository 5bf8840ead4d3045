/*
 * Edits one free-text field chosen by the type extra: the user's own introduce or say text, or a
 * note about another user named by the uid extra. The title button calls save, which picks
 * saveFile for profile fields or AddNote for notes. Both validate the input, show a wait dialog,
 * post on a background thread and then report back through the handler with a message code. The
 * reply lands in the shared response field, which the handler's methods read on the main thread.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.my.MyActivity;
import com.my.MyTitle;
import com.my.Pop;

import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class IntroduceActivity  extends MyActivity{
	 EditText text;
	MyTitle c_title;
	User user;
	String sid;
	String response;
	String content = "";
	String type = "";
	String uid = "";
	String uid2 = "";
    static final int SAVE=1;
    static final int NOTE=2;
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.introduce);
        context = this;
        user = new User(this);
        sid = user.getSID();
        c_title = (MyTitle) findViewById(R.id.title);
		text = (EditText) findViewById(R.id.content);
		content = user.Request("content");
		type = user.Request("type");
		uid = user.getUID2();
		uid2 = user.Request("uid");
		if(type.equals("introduce")) c_title.setText("个人介绍");
		if(type.equals("say")) c_title.setText("个性签名");
		if(type.equals("note")) {
			String nick = user.Request("nick");
			c_title.setText(nick+"的备注");
			}
		// A missing extra or the literal text "null" both start the editor empty.
		if(content==null) content = "";
		if(content.equals("null")) content = "";
		text.setText(content);
		// Puts the cursor at the end of the pre-filled text.
		text.setSelection(content.length());
		EditText edit = text;
		edit.setFocusable(false);
		edit.setFocusable(true);
		edit.setFocusableInTouchMode(true);
		edit.requestFocus();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
			save();
			break;
		}
	}
	public void Note2() {
		Pop.show(context,"ok2","添加成功");
	}
	public void AddNote() {
		content = text.getText().toString();
		if (content.equals("")) {
			MyToast.show(context, "内容不能为空");
			return;
		}
		Pop.show(context,"loading","正在保存");
		new Thread() {
			public void run() {
				Map params = new HashMap();
				// uid is this user's id, and uid2 is the user the note is about, taken from the
				// uid extra.
				params.put("uid", uid);
				params.put("uid2", uid2);
				params.put("content", content);
				String myurl = getString(R.string.server) + "user/note.add.jsp";
				response = myURL.post(myurl, params);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(NOTE);
				}
			}
		}.start();
	}
	public void saveFile() {
		content = text.getText().toString();
		if (content.equals("")) {
			MyToast.show(context, "内容不能为空");
			return;
		}
		Pop.show(context,"loading","正在保存");
		new Thread() {
			public void run() {
				Map params = new HashMap();
				params.put("sid", sid);
				// type doubles as the server column name, and save sends only say and introduce
				// here.
				params.put("colum", type);
				params.put("content", content);
				String myurl = getString(R.string.server) + "file/update.one.jsp";
				response = myURL.post(myurl, params);
				// "error" from myURL means a network failure and is sent as code -1.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(SAVE);
				}
			}
		}.start();
	}
	public void Save2() {
		// Result code 9 is set before the reply is checked, so the caller gets it whether or not
		// the server accepted the text.
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		setResult(9, intent);
		// Only the exact reply "ok" counts as success.
		if (response.equals("ok")) {
			Pop.show(context,"ok","保存成功");
		} else {
			Pop.close();
			Alert.show(context, response);
		}
	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SAVE:
				Save2();
				break;
			case NOTE:
				Note2();
				break;
			case -1:
				user.NetError();
				break;
			}
		}
	};
	public void save() {
		// Any other type makes save do nothing.
		if(type.equals("say")||type.equals("introduce")) saveFile();
		if(type.equals("note")) AddNote();
	}
}
