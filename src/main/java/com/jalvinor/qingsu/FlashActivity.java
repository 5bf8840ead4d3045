package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class FlashActivity extends MyActivity {
	Context context;
	User user;
	String uid = "";
	String role = "";
	String level = "";
	String state = "off";
	String response = "";
	TextView c_state;
	TextView c_remark;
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
		role = user.Request("role");
		level = user.Request("level");
		if (role == null) role = "";
		if (level == null) level = "";
		c_state = (TextView) findViewById(R.id.c_state);
		c_remark = (TextView) findViewById(R.id.c_remark);
		btn_flash = (Button) findViewById(R.id.btn_flash);
		getInfo();
	}

	public void getInfo() {
		Load.show(context);
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "flash/info.jsp?uid=" + uid + "&role=" + role + "&level=" + level + "&t=" + System.currentTimeMillis();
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
	 * Expects {state:"on"|"off", state_text, remark (urlenc HTML)}.
	 */
	public void getInfo2() {
		Load.close();
		try {
			JSONObject json = new JSONObject(response);
			state = json.getString("state");
			c_state.setText(json.getString("state_text"));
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
		btn_flash.setText(state.equals("on") ? "关闭闪单" : "开启闪单");
	}

	public void setFlash() {
		final String act = state.equals("on") ? "off" : "on";
		Load.show(context);
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "flash/set.jsp?uid=" + uid + "&act=" + act;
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
	 * Expects {code, msg} like flash/work.jsp: "ok" reloads the state, anything else shows msg.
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
