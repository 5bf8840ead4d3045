/*
 * Loads one item by the "id" request value into title and content editors, then posts the edited
 * pair back to the server. getInfo and submit each run their request on a background thread, store
 * the reply in the shared response field, and post a message to the handler. The handler turns
 * INFO into getInfo2, which parses the JSON, and SUBMIT into a success pop-up. An "error" reply
 * becomes a network-error message instead.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.Pop;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MD5;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class ConvertActivity extends MyActivity {

	Context context;
	User user;
	MyEditText c_title;
	EditText c_content;
	String title = "", content = "", response = "", id = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.convert);
		context = this;
		user = new User(this);
		c_title = findViewById(R.id.talk_title);
		c_content = findViewById(R.id.talk_content);
		id = user.Request("id");
		getInfo();
	}
	
	static final int INFO = 1;
	Handler handler = new Handler() {		
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case -1:user.NetError();break;
				case INFO:getInfo2();break;
				case SUBMIT:Pop.show(context, "ok2", "发布成功");break;
			}
		}
	};
	// 获取信息
	public void getInfo() {
		// The loading indicator opened here is closed in getInfo2.
		Load.show(context);
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "/text/like.get.jsp?id=" + id;
				response = myURL.get(url);
				// myURL.get is expected to return "error" on failure, which routes to the -1
				// branch.
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}
	public void getInfo2() {
		Load.close();
		try {
			JSONObject get = new JSONObject(response);
			String title= get.getString("title");
			// Only the content is URL-decoded; the title is shown as received.
			String content= URLDecoder.decode(get.getString("content"), "UTF-8");
			c_title.setText(title);
			c_content.setText(content);
		} catch (JSONException e) {
			// A reply that isn't valid JSON, or lacks a key, is reported as the exception text in
			// a toast.
			MyToast.show(context, e.toString());
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_button) {
			submit();
		}
	}

	static final int SUBMIT = 2;
	public void submit() {
		Pop.show(context, "loading", "正在发布");
		title = c_title.getText().toString();
		content = c_content.getText().toString();
		// The date is formatted as eight digits: year, month, then day.
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());

		// An empty title or content puts focus on that field, alerts, and sends nothing.
		if (title.equals("")) {
			c_title.requestFocus();
			Alert.show(context, "请填写标题");
			return;
		}
		if (content.equals("")) {
			c_content.requestFocus();
			Alert.show(context, "请填写内容");
			return;
		}
		// The MD5 is computed from the content exactly as typed and posted alongside it.
		String md5 = MD5.Encode(content);
		Map<String, String> map = new HashMap<String, String>();
		map.put("title", title);
		map.put("content", content);
		map.put("date", date);
		map.put("md5", md5);
		new Thread() {
			public void run() {
				String url = getString(R.string.server)+"text/like.set.jsp";
				// Posts the four form fields; the reply decides between the -1 and SUBMIT
				// messages.
				response = myURL.post(url, map);
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(SUBMIT);
				}
				Log.e("--","res:"+response);
			}
		}.start();
	}


}
