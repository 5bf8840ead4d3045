package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;
import com.my.SetNum;
import com.my.SetOK;
import com.my.SetPic;
import com.my.SetText;
import com.my.SetView;
import com.set.SetURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class SetActivity extends MyActivity {
	Context context;
	User user;
	LinearLayout c_list;
	String response = "";
	static final int LIST = 1;
	static final int DONE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		context = this;
		user = new User(this);
		c_list = (LinearLayout) findViewById(R.id.c_list);
		getList();
	}

	public void getList() {
		Load.show(context);
		final String url = new SetURL(context).getURL() + "&act=list";
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(LIST);
				}
			}
		}.start();
	}

	/**
	 * A JSON array of steps, each by "type": text / ok {text, size, color}, num {num, text}, view
	 * {num, title, remark, pkg, cls, url, pics: [{pic, items}]} where items are SetPic's marks.
	 */
	public void showList() {
		Load.close();
		c_list.removeAllViews();
		try {
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				String type = json.getString("type");
				if (type.equals("text")) {
					SetText text = new SetText(context);
					text.setData(json.getString("text"), json.getString("size"), json.getString("color"));
					c_list.addView(text);
				} else if (type.equals("ok")) {
					SetOK ok = new SetOK(context);
					ok.setData(json.getString("text"), json.getString("size"), json.getString("color"));
					c_list.addView(ok);
				} else if (type.equals("num")) {
					SetNum num = new SetNum(context);
					num.setData(json.getString("num"), json.getString("text"));
					c_list.addView(num);
				} else if (type.equals("view")) {
					SetView view = new SetView(context, json.getString("num"), json.getString("title"), json.getString("remark"),
							json.getString("pkg"), json.getString("cls"), json.getString("url"));
					c_list.addView(view);
					JSONArray pics = json.optJSONArray("pics");
					for (int k = 0; pics != null && k < pics.length(); k++) {
						JSONObject p = pics.getJSONObject(k);
						SetPic pic = new SetPic(context);
						view.AddPic(pic);
						pic.setJsons(p.optJSONArray("items"));
						pic.LoadPic(p.getString("pic"));
					}
				}
			}
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
	}

	public void done() {
		Load.show(context);
		final String url = new SetURL(context).getURL() + "&act=done";
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(DONE);
				}
			}
		}.start();
	}

	/**
	 * {set, text} as for act=check: "yes" closes the guide, otherwise text says what is left.
	 */
	public void done2() {
		Load.close();
		String set = "", text = "";
		try {
			JSONObject json = new JSONObject(response);
			set = json.getString("set");
			text = json.getString("text");
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
			return;
		}
		if (set.equals("yes")) {
			MyToast.show(context, text);
			finish();
		} else {
			MsgDialog dlg = new MsgDialog(context, "温馨提示", text, "", "确定");
			dlg.show();
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					Load.close();
					user.NetError();
					break;
				case LIST:
					showList();
					break;
				case DONE:
					done2();
					break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_button:
				done();
				break;
		}
	}
}
