/*
 * Runs the last step of a listener application: it checks the user's settings on the server and,
 * if they pass, submits the application and switches the local role. Three requests run on
 * background threads and report to one Handler by message code. SET_DES, sent at start, fills the
 * description text. SET, after btn_next, chooses between submitting and offering SetActivity.
 * SUBMIT applies the result. Code -1 shows a network error for any request that returned "error".
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.like.im.ServiceUtils;
import com.my.Load;
import com.my.MyActivity;
import com.set.SetURL;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

public class ApplySetActivity extends MyActivity {

	Context context;
	User user;
	SetURL setURL;

	String uid="";
	/**
	 * The handler copies each request's reply into this field just before the matching case reads
	 * it.
	 */
	String response="";
	/**
	 * Message codes for the Handler below; -1 is shared by every request whose reply is "error".
	 */
	static final int SET = 1;
	static final int SET_DES = 2;
	static final int SUBMIT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.apply_set);
		context=this;
		user = new User(context);
		uid = user.getUID();

		setURL = new SetURL(context);

		SetDes();
	}

	public void onClick(View v){
		switch (v.getId()){
			case R.id.btn_next:
				SetCheck();
				break;
			case R.id.btn_set:
				Intent it=new Intent(context, SetActivity.class);
				startActivity(it);
				((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				break;
		}
	}

	public void SetCheck(){
		// The settings endpoint comes from SetURL with act=apply added. The loading indicator
		// shown here is closed by SetCheck2 once a reply arrives.
		final String url = setURL.getURL()+"&act=apply";
		Load.show(context);
		new Thread(){
			public void run(){
				final String r = myURL.get(url);
				if (r.equals("error")){
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendMessage(handler.obtainMessage(SET, r));
				}
			}
		}.start();
	}
	public void SetCheck2(){
		Load.close();
		try {
			// The reply must carry "set" and "text". Only "yes" goes on to submit; any other value
			// shows the text in a dialog. If parsing fails, a network error is shown; the
			// loading indicator has already closed.
			JSONObject json = new JSONObject(response);
			String set = json.getString("set");
			String text = json.getString("text");
			if (set.equals("yes")){
				submit();
			} else {
				AskSet(text);
			}

		}catch (JSONException e){
			user.NetError();
		}
	}
	public void AskSet(String msg){
		MsgDialog dialog = new MsgDialog(this,"温馨提示",msg,"","取消","去设置");
		dialog.setTouch(false);
		dialog.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String id) {
				if (id.equals("ok")){
					Bundle myBundle=new Bundle();
					Intent it=new Intent(context, SetActivity.class);
					it.putExtras(myBundle);
					context.startActivity(it);
					overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			}
		};
		dialog.show();
	}

	public void SetDes(){
		new Thread(){
			public void run(){
				// The current time is appended to the query so each request URL differs.
				String url = getString(R.string.server)+"apply/set.jsp?t"+System.currentTimeMillis();
				final String r = myURL.get(url);
				if (r.equals("error")){
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendMessage(handler.obtainMessage(SET_DES, r));
				}
			}
		}.start();
	}
	public void SetDes2(){
		TextView set_des = (TextView) findViewById(R.id.set_des);
		set_des.setText(response);
	}

	public void submit(){
		Load.show(context);
		new Thread(){
			public void run(){
				// The application is submitted only by uid in the query, and submit2 shows the
				// reply text as it is.
				String url = getString(R.string.server)+"apply/submit.jsp?uid="+uid;
				final String r = myURL.get(url);
				if (r.equals("error")){
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendMessage(handler.obtainMessage(SUBMIT, r));
				}
			}
		}.start();
	}
	public void submit2(){
		if (context==null) return;
		Load.close();

		Alert.show(context, response);

		// The role cookie is written before the angel service is stopped and restarted, so the
		// restart comes after the role change. MainPage gets its settings button shown only if its
		// static instance exists.
		user.setCookie("role", "angel");
		ServiceUtils.getInstance(context).ForceStopAngelService();
		if (MainPage.MainPage != null) {
			MainPage.MainPage.showSetBtn();
		}
		ServiceUtils.getInstance(context).StartAngelService();
	}

	/**
	 * Created as a field on the UI thread, so the no-argument constructor binds it to the main
	 * looper. Every case therefore runs where views and dialogs may be touched.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message res){
			if (res.obj != null) response = (String) res.obj;
			switch (res.what){
				case -1:
					user.NetError();
					break;
				case SET:
					SetCheck2();
					break;
				case SET_DES:
					SetDes2();
					break;
				case SUBMIT:
					submit2();
					break;
			}
		}
	};
}
