package com.jalvinor.qingsu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tools.Alert;

/**
 * The question composer: AnswerActivity's screen with its title field shown in text mode (see
 * showTextView and Conf2 there). Callers may hand in a title, content and source url; otherwise the
 * saved draft is shown. The text goes on to AskPriceActivity, which posts it.
 */
public class AskActivity extends AnswerActivity {
	String url = "";
	/**
	 * Set by close(): the question was posted and its draft cleared, so it is not saved again.
	 */
	boolean closed = false;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		title.setText("提问");
		radio1.setText("文字提问");
		radio2.setText("语音提问");
		btn_view.setVisibility(View.GONE);
		c_content.setHint("详细描述你的情况，方便大家帮你分析");
		String t = user.Request("title");
		String c = user.Request("content");
		if (t == null) {
			t = user.getCookie2("title");
		}
		if (c == null) {
			c = user.getCookie2("content");
		}
		url = user.Request("url");
		if (url == null) {
			url = "";
		}
		c_title.setText(t);
		c_content.setText(c);
	}

	public void saveContent() {
		if (closed) {
			return;
		}
		user.setCookie("title", c_title.getText());
		user.setCookie("content", c_content.getText().toString());
	}

	@Override
	protected void onPause() {
		saveContent();
		super.onPause();
	}

	@Override
	public void submit() {
		String t = c_title.getText().trim();
		String c = c_content.getText().toString().trim();
		if (t.equals("")) {
			Alert.show(context, "请填写标题");
			return;
		}
		if (c.equals("")) {
			c_content.requestFocus();
			Alert.show(context, "请填写详情内容");
			return;
		}
		saveContent();
		// An attached picture goes inside the content as an "[img:key]" marker, as in answers.
		if (!img_url.equals("")) {
			c = c + "[img:" + img_url + "]";
		}
		Intent intent = new Intent(context, AskPriceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", t);
		bundle.putString("content", c);
		bundle.putString("anon", c_mode.getContentDescription().equals("private") ? "yes" : "no");
		bundle.putString("url", url);
		intent.putExtras(bundle);
		AskPriceActivity.AskActivity = this;
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	public void close() {
		closed = true;
		finish();
	}

	@Override
	protected void onDestroy() {
		if (AskPriceActivity.AskActivity == this) {
			AskPriceActivity.AskActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.c_submit) {
			submit();
			return;
		}
		super.onClick(v);
	}
}
