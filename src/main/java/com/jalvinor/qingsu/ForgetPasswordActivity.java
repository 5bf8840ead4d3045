package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.MyActivity;
import com.my.Pop;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class ForgetPasswordActivity extends MyActivity {
	Context context;
	User user;
	String phone = "";
	String code = "";
	String password = "";
	String response = "";
	EditText c_password;
	EditText c_password2;
	static final int PASSWORD = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		context = this;
		user = new User(this);
		phone = user.Request("phone");
		if (phone == null) phone = "";
		code = user.Request("code");
		if (code == null) code = "";
		c_password = (EditText) findViewById(R.id.c_password);
		c_password2 = (EditText) findViewById(R.id.c_password2);
		((TextView) findViewById(R.id.c_phone)).setText("手机号：" + phone);
	}

	public void submit() {
		password = c_password.getText().toString();
		String password2 = c_password2.getText().toString();
		if (password.equals("")) {
			MyToast.show(context, "请输入新的登录密码");
			return;
		}
		if (!password.equals(password2)) {
			MyToast.show(context, "两次输入的密码不一致");
			return;
		}
		Pop.show(context, "loading", "设置中");
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "login/pass.set.jsp?t=" + System.currentTimeMillis();
				Map<String, String> data = new HashMap<String, String>();
				data.put("phone", phone);
				data.put("password", password);
				data.put("code", code);
				response = myURL.post(url, data);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(PASSWORD);
				}
			}
		}.start();
	}

	/**
	 * Same reply as for RegistCodeActivity: act "ok" or "code" (the code was not accepted).
	 */
	public void submit2() {
		Pop.close();
		String act = "";
		try {
			JSONObject json = new JSONObject(response);
			act = json.getString("act");
		} catch (JSONException e) {
			user.NetError();
			return;
		}
		if (act.equals("code")) {
			MyToast.show(context, "验证码不正确，请重新获取");
			finish();
			return;
		}
		if (act.equals("ok")) {
			MsgDialog msgDialog = new MsgDialog(context, "提示", "密码设置成功", "", "点此登录");
			msgDialog.setTouch(false);
			msgDialog.listener = new MsgDialog.MsgDialogListener() {
				public void Select(String str) {
					if (str.equals("ok")) {
						if (CodeActivity.CodeActivity != null) CodeActivity.CodeActivity.finish();
						finish();
						user.setCookie("login_act", "MainActivity");
						Intent i = new Intent(context, LoginActivity.class);
						Bundle args = new Bundle();
						args.putString("type", "password");
						args.putString("act", "main");
						i.putExtras(args);
						context.startActivity(i);
						((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
					}
				}
			};
			msgDialog.show();
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					Pop.close();
					user.NetError();
					break;
				case PASSWORD:
					submit2();
					break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.submit:
				submit();
				break;
		}
	}
}
