package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class FlashActivity extends MyActivity {
	Context context;
	User user;
	String uid = "";
	String state = "off";
	String response = "";
	TextView c_state;
	Button btn_flash;
	static final int INFO = 1;
	static final int SET = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash);
		context = this;
		user = new User(this);
		uid = user.getUID2();
		c_state = (TextView) findViewById(R.id.c_state);
		btn_flash = (Button) findViewById(R.id.btn_flash);
		getInfo();
	}

	public void getInfo() {
		Load.show(context);
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "home/info.jsp?sid=" + user.getSID2();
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
	 * Reads state_style ("flash" while the boost runs) and state_text from home/info.jsp.
	 */
	public void getInfo2() {
		Load.close();
		try {
			JSONObject json = new JSONObject(response);
			state = json.getString("state_style");
			c_state.setText("当前状态：" + json.getString("state_text"));
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		btn_flash.setText(state.equals("flash") ? "关闭闪单" : "开启闪单");
	}

	/**
	 * flash/work.jsp with act=flash starts the boost (on duty, listed first); act=on ends it and
	 * stays on duty.
	 */
	public void setFlash() {
		final String act = state.equals("flash") ? "on" : "flash";
		Load.show(context);
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "flash/work.jsp?uid=" + uid + "&act=" + act;
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(SET);
				}
			}
		}.start();
	}

	/**
	 * {code, msg} as for the duty switch: "ok" reloads the state, anything else shows msg.
	 */
	public void setFlash2() {
		Load.close();
		String code = "", msg = "";
		try {
			JSONObject json = new JSONObject(response);
			code = json.getString("code");
			msg = json.getString("msg");
		} catch (JSONException e) {
		}
		if (code.equals("ok")) {
			MyToast.show(context, msg);
			getInfo();
		} else {
			MsgDialog dlg = new MsgDialog(context, "温馨提示", msg, "", "确定");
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
				case INFO:
					getInfo2();
					break;
				case SET:
					setFlash2();
					break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_flash:
				setFlash();
				break;
		}
	}
}
