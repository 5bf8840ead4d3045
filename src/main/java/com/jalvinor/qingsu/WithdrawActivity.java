package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.my.Load;
import com.my.MyActivity;
import com.my.Pop;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class WithdrawActivity extends MyActivity {
	Context context;
	User user;
	String sid = "";
	String account = "";
	String response = "";
	TextView c_income;
	TextView c_account;
	TextView c_remark;
	EditText c_num;
	static final int INFO = 1;
	static final int ADD = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdraw);
		context = this;
		user = new User(this);
		sid = user.getSID();
		c_income = (TextView) findViewById(R.id.c_income);
		c_account = (TextView) findViewById(R.id.c_account);
		c_remark = (TextView) findViewById(R.id.c_remark);
		c_num = (EditText) findViewById(R.id.c_num);
	}

	/**
	 * Reloaded on every return, so an account just set in AccountActivity shows at once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getInfo();
	}

	public void getInfo() {
		Load.show(context);
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "withdraw/info.jsp?sid=" + sid + "&t=" + System.currentTimeMillis();
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}

	/**
	 * Expects {income, account ("" when none is set), remark (urlenc HTML)}.
	 */
	public void getInfo2() {
		Load.close();
		try {
			JSONObject json = new JSONObject(response);
			c_income.setText(json.getString("income") + "元");
			account = json.getString("account");
			String remark = json.getString("remark");
			try {
				remark = URLDecoder.decode(remark, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			c_remark.setText(user.readHTML(remark));
			c_remark.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		c_account.setText(account.equals("") ? "未设置，点击设置" : account);
	}

	public void submit() {
		final String num = c_num.getText().toString().trim();
		if (account.equals("")) {
			Alert.show(context, "请先设置提现账户");
			Account();
			return;
		}
		if (num.equals("")) {
			Alert.show(context, "请输入提现金额");
			return;
		}
		Pop.show(context, "loading", "请稍后");
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("sid", sid);
				map.put("num", num);
				String url = getString(R.string.server) + "withdraw/add.jsp";
				response = myURL.post(url, map);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}

	/**
	 * Expects {res, remark}: "ok" clears the amount and reloads the income; remark is shown either
	 * way.
	 */
	public void submit2() {
		Pop.close();
		String res = "", remark = "";
		try {
			JSONObject json = new JSONObject(response);
			res = json.getString("res");
			remark = json.getString("remark");
		} catch (JSONException e) {
			remark = e.toString();
		}
		Alert.show(context, remark);
		if (res.equals("ok")) {
			c_num.setText("");
			getInfo();
		}
	}

	public void Account() {
		startActivity(new Intent(context, AccountActivity.class));
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					Load.close();
					Pop.close();
					user.NetError();
					break;
				case INFO:
					getInfo2();
					break;
				case ADD:
					submit2();
					break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.c_account:
				Account();
				break;
			case R.id.submit:
				submit();
				break;
		}
	}
}
