/*
 * Starts phone binding: submit checks that the entered number is 11 characters and asks the server
 * on a worker thread whether it is free. The outcome is posted to handler on the main thread. A
 * reply of 'no' opens a dialog offering to go to login. Any other reply except 'error' leads to
 * Next, which opens RegistCodeActivity with act 'phone' and the number.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dialog.LoadDialog;
import com.dialog.MsgDialog;
import com.list.Head;
import com.my.MyActivity;
import com.my.MyEditText;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class PhoneActivity extends MyActivity {
	static PhoneActivity PhoneActivity;
	Context context;
	User user;
	Head head;
	
	String url = "";
	String response = "", phone = "", code = "";
	
	MyEditText c_phone;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PhoneActivity = this;
		setContentView(R.layout.phone);
		context = this;
		user = new User(this);
		
		c_phone = (MyEditText) findViewById(R.id.c_phone);
	
	}

	public void onClick(View v) {
    	int id = v.getId();
		
		if (id == R.id.btn_next) {
	    	submit();
		}

    }
	
	public void submit(){
		phone = c_phone.getText();
		if (phone.length() != 11) {
			MyToast.show(context, "请输入11位手机号");
			return;
		}

		LoadDialog.getInstance(context).show();
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "regist/check.jsp?phone=" + phone;
				// response is a field so that checked, which runs later on the main thread, can
				// read the reply the worker stored.
				response = myURL.get(url);
				
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
					return;
				}
				else {
					handler.sendEmptyMessage(CHECK);
					return;
				}
			}
		}.start();
	}
	
	static final int CHECK = 1;
	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views;
	 * -1 reports a network error and CHECK moves on to checked.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case CHECK:
				checked();
				break;
			}
		}
	};
	

	public void checked(){
		// Stops here if the message arrives while no context is set.
		if (context == null) return;
		LoadDialog.getInstance(context).dismiss();
		
		if (response.equals("no")){
			MsgDialog dialog = new MsgDialog(context, "提示", "对不起此手机号已经被其他账号绑定", "取消", "去登录");
			dialog.listener = new MsgDialog.MsgDialogListener(){
				public void Select(String code) {
					if (code.equals("ok")){
						context.startActivity(new Intent(context, LoginActivity.class));
						((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
					}
				}
			};
			dialog.show();
			return;
		}
		else{
			Next();
		}
	}
	
	public void Next(){
		// Reads and checks the field again, since the text may have been edited while the server
		// check was running.
		phone = c_phone.getText();
		if (phone.length() != 11) {
			MyToast.show(context, "请输入11位手机号");
			return;
		}
		
		Intent i = new Intent(context, RegistCodeActivity.class);
		Bundle b = new Bundle();
		b.putString("act", "phone");
		b.putString("phone", phone);
		i.putExtras(b);
		context.startActivity(i);	
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	@Override
	public void onDestroy() {
		if (PhoneActivity == this)
			PhoneActivity = null;
		super.onDestroy();
	}
}
