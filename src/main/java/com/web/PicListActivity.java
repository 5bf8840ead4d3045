/*
 * Lets the user search pictures by keyword in a server-hosted web page, crop the chosen one and
 * post it to the server. onCreate reads "type" and "id", fills the keyword box and calls start,
 * which loads the list page with a PicScriptInterface exposed to its script. A page call to show
 * leads to select, which opens CropActivity. The crop result feeds Add, which posts on a
 * background thread and reports back through handler, whose success case closes this screen with
 * result 101.
 */
package com.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.my.MyActivity;
import com.my.MyEditText;
import com.jalvinor.qingsu.CropActivity;
import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.User;
import tools.myURL;

public class PicListActivity extends MyActivity {
	Context context;
	static final int ADD = 1;
	String type = "", id = "";
	String word, response = "", num, pic_id, pic_text;
	private WebView webview;
	MyEditText c_word;
	/**
	 * Add's background thread sends ADD when the post succeeds and -1 when the response is
	 * "error", so the work in both cases runs on the thread that created this handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADD:
				Add2();
				break;
			case -1:
				user.NetError();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_list);
		context = this;
		user = new User(this);
		webview = (WebView) findViewById(R.id.webview);
		c_word = (MyEditText) findViewById(R.id.c_word);
		type = user.Request("type");
		id = user.Request("id");
		// Default keyword, replaced below when a "word" value was passed in.
		c_word.setText("美女");
		if (user.Request("word") != null)
			c_word.setText(user.Request("word"));
		start();
	}

	public void start() {
		word = c_word.getText().toString();
		// An empty keyword shows an alert and leaves the current page loaded.
		if (word.equals("")) {
			Alert.show(context, "关键词不能空");
			return;
		}
		try {
			// Percent-encoding lets non-ASCII keywords form a valid query string.
			word = URLEncoder.encode(word, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = context.getString(R.string.server);
		url += "pic/list.jsp?word=" + word;
		webview.getSettings().setJavaScriptEnabled(true);
		// The page's script reaches show through the name "HTML", and show calls select.
		webview.addJavascriptInterface(new PicScriptInterface(this), "HTML");
		webview.loadUrl(url);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_browser:
			Browser();
			break;

		case R.id.btn_start:
			InputClose();
			start();
			break;
		}
	}

	// 用浏览器搜索关键词
	public void Browser() {
		String temp = c_word.getText().toString();
		// An empty keyword returns silently here, with no alert as in start.
		if (temp.equals(""))
			return;
		InputClose();
		Intent intent = new Intent(context, BrowserActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("word", temp);
		intent.putExtras(bundle);
		context.startActivity(intent);
		this.overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}

	public void InputClose() { // 关闭输入
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(c_word.getWindowToken(), 0);
	}

	// 选择图片后进入裁剪
	public void select(String picId, String path, String text) {
		// Kept in fields because the crop result arrives later in onActivityResult, and Add reads
		// both.
		pic_id = picId;
		pic_text = text;
		Intent intent = new Intent(context, CropActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		bundle.putString("act", "cut");
		bundle.putString("type", "talk");
		bundle.putString("id", picId);
		intent.putExtras(bundle);
		startActivityForResult(intent, 100);
		((Activity) context).overridePendingTransition(
				R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 101 from the crop request (code 100) is handled, and the "pic" extra is the
		// cropped picture's path.
		if (requestCode == 100 && resultCode == 101) {
			if (data == null)
				return;
			Bundle extras = data.getExtras();
			Add(extras.getString("pic"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void Add(String path) {
		// Each punctuation, symbol, separator or control character becomes a comma, e.g. "a b!"
		// gives "a,b,", so content becomes "[img:path?a,b,]".
		pic_text = pic_text.replaceAll(
				"[\\p{P}\\p{S}\\p{Z}\\p{C}]", ",");
		String pic_word = path + "?" + pic_text;
		final String content = "[img:" + pic_word + "]";
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", type);
				params.put("id", id);
				params.put("content", content);
				params.put("pic_id", pic_id);
				params.put("pic_text", pic_text);
				String uri = context.getString(R.string.server);
				response = myURL.post(uri + "talk/answer.pic.add.jsp", params);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}

	public void Add2() {
		Intent intent = new Intent();
		((Activity) context).setResult(101, intent); // 关闭当前窗口
		((Activity) context).finish();
	}

}
