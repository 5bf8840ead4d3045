/*
 * Finishes sign-up from a JSON payload passed in as the "data" request: it offers nickname
 * choices, requires agreement, and posts the registration. onCreate reads a nickname and gender
 * from that payload, then getNick fetches random nicknames for that gender. getNick2 turns them
 * into selectable chips, and the last chip opens a free-text field. submit merges the chosen
 * nickname and inviter into the same JSON and posts it. Regist2 stores the returned uid and sid,
 * opens MainActivity and finishes this screen. Background threads write the shared response field
 * and signal the Handler with NICK, REGIST or -1.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.dialog.Pop;
import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.ReportTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.Click;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class RegistWXActivity extends MyActivity {

	Context context;
	User user;
	FlowLayout mLayout;
	ScrollView scrollview;
	MyEditText c_nick;
	TextView remark;
	CheckBox c_agree;
	TextView c_privacy;

	ListDialog dialog;

	String response="";
	String invitor = "0";
	String url="", rom="";

	String data="", nick="";
	/**
	 * wx_nick keeps its default when the incoming data has no nick, and it always becomes the
	 * first nickname chip.
	 */
	String gender="", wx_nick="康熙",rand_nick="";

	String uid;

	static final int IP = 1;
	static final int NICK = 2;
	static final int REGIST = 3;

	public ReportTextView cur=null;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.regist_wx);
		context = this;

		user = new User(context);
		data = user.Request("data");
		// A JSON parse error is ignored and the defaults stay. In that case gender stays empty, so
		// the nickname request is sent with an empty gender parameter.
		if (data!=null){
			try {
				JSONObject obj = new JSONObject(data);
				if (obj.has("nick")){
					this.wx_nick = obj.getString("nick");
				}
				this.rand_nick = this.wx_nick;
				if (obj.has("gender")){
					this.gender = obj.getString("gender");
				}
			} catch (JSONException e) {}
		}

		mLayout=(FlowLayout)findViewById(R.id.layout);
		c_nick=(MyEditText)findViewById(R.id.c_nick);
		remark=(TextView)findViewById(R.id.remark);
		scrollview=(ScrollView)findViewById(R.id.scrollview);

		Click object = Click.getInstance(this);
		object.Get();

		c_privacy =(TextView)findViewById(R.id.privacy);
		c_agree=(CheckBox)findViewById(R.id.c_agree);
		c_privacy.setText(user.readHTML("同意云倾诉的<a href='likeliao://com.likeliao.Web?url=http://api.service.example/api/doc/service.jsp'>《用户服务协议》</a>和<a href='likeliao://com.likeliao.Web?url=http://api.service.example/api/doc/privacy.jsp'>《隐私协议》</a>"));
		c_privacy.setMovementMethod(LinkMovementMethod.getInstance());

		getNick();
	}

	public void getNick(){
		Load.show(context);
		new Thread(){
			public void run(){
				String url = getString(R.string.server)+"/regist/nick.rand.jsp?gender="+gender;
				response = myURL.get(url);
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(NICK);
				}
			}
		}.start();
	}
	public void getNick2(){
		Load.close();

		// Refreshing replaces all chips, hides the edit box, and cur moves to the new first chip.
		mLayout.removeAllViews();
		c_nick.setVisibility(View.GONE);

		// The server reply is a comma-separated list placed after wx_nick. For example, wx_nick
		// "A" with reply "B,C" gives chips A, B and C: A starts checked, and C, the last, gets the
		// blue color and shows the edit box when tapped. An empty reply gives "A,", which split
		// reduces to just A, so that one chip is both the default and the edit-box trigger.
		String rand_str = wx_nick+","+response;
		String[] rand = rand_str.split(",");
		LayoutInflater inflator = getLayoutInflater();
		for (int i=0;i<rand.length;i++){
			ReportTextView obj = (ReportTextView)inflator.inflate(R.layout.report_text_one,null);
			obj.setText(rand[i]);
			mLayout.addView(obj);
			// The tag holds the chip's position; clickListener compares it with the child count to
			// find the last chip.
			obj.setTag(i);
			obj.setOnClickListener(clickListener);

			if (i==0){
				obj.setChecked(true);
				cur = obj;
			}
			if (i==rand.length-1){
				obj.setColor(Color.parseColor("#ff0879E6"));
			}
		}
	}

	public void onClick(View v){
		switch (v.getId()){
			case R.id.title_button:
				submit();
				break;
			case R.id.rand:
				getNick();
				break;
		}
	}

	public void submit(){
		if (!c_agree.isChecked()){
			Alert.show(context,"请先同意用户服务协议和隐私协议");
			return;
		}
		// The checked chip supplies the nickname. When the edit box is visible, its text overrides
		// the chip and must not be empty.
		if (cur!=null){
			nick = cur.getText();
		}
		if (c_nick.getVisibility()==View.VISIBLE){
			if (c_nick.getText().equals("")){
				MyToast.show(context,"请输入昵称");
				return;
			}
			nick = c_nick.getText();
		}
		if (nick.equals("")){
			MyToast.show(context,"请先选择一个昵称");
			return;
		}

		String inviter = user.getCookie("inviter");
		// A missing inviter cookie is sent as "0".
		if (inviter==null) inviter = "0";
		try {
			// Nick and inviter are written into the incoming data object, so the server gets the
			// original fields plus these two. With no incoming data, a fresh object is used, and a
			// JSON error here leaves data unchanged.
			JSONObject obj = new JSONObject(data==null ? "{}" : data);
			obj.put("nick",nick);
			obj.put("inviter",inviter);
			data = obj.toString();
		}catch (JSONException e){}
		Pop.getInstance(this).show("loading","正在注册");

		final String url=getString(R.string.server)+"/regist/wx.jsp";
		new Thread(){
			public void run(){
				Map<String,String> mapParams=new HashMap<String, String>();
				mapParams.put("data", data);
				response= myURL.post(url,mapParams);
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(REGIST);
				}
			}
		}.start();
	}
	public void Regist2(){
		Pop.getInstance(this).dismiss();
		try {
			JSONObject obj = new JSONObject(response);
			// The reply must carry uid and sid. If either is missing, the exception text is shown
			// as a toast and the screen stays open.
			String uid = obj.getString("uid");
			String sid = obj.getString("sid");
			user.setCookie("sid",sid);
			user.setCookie("uid",uid);

			Intent it=new Intent(context, MainActivity.class);
			startActivity(it);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

			// MainPage and LoginActivity are finished through their static instances, when set, so
			// they do not stay behind the new MainActivity.
			if (MainPage.MainPage!=null){
				MainPage.MainPage.finish();
			}
			if (LoginActivity.LoginActivity!=null){
				LoginActivity.LoginActivity.finish();
			}
			finish();

		} catch (JSONException e) {
			MyToast.show(context,e.toString());
		}
	}
	View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (cur!=null){
				cur.setChecked(false);
			}
			ReportTextView obj = (ReportTextView)v;
			cur = obj;
			obj.setChecked(true);

			rand_nick = obj.getText();

			int index = Integer.parseInt(obj.getTag().toString());
			// Only the last chip, whose index equals the child count minus one, shows the edit
			// box, focuses it and toggles the soft keyboard. Any other chip hides the box again.
			if (index>=mLayout.getChildCount()-1){
				c_nick.setVisibility(View.VISIBLE);
				c_nick.requestFocus();
				InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
				inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				c_nick.setVisibility(View.GONE);
			}
		}
	};
	Handler handler=new Handler(){
		public void handleMessage(Message res) {
			switch(res.what) {
				case -1:
					user.NetError();
					break;
				case NICK:
					getNick2();
					break;
				case REGIST:
					Regist2();
					break;
			}
		}
	};
}
