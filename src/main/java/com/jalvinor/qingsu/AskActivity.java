package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.my.MyActivity;

import tools.Alert;
import tools.User;

public class AskActivity extends MyActivity {
	Context context;
	User user;
	EditText c_title;
	EditText c_content;
	CheckBox c_anon;
	String url = "";
	/**
	 * Set by close(): the question was posted and its draft cleared, so it is not saved again.
	 */
	boolean closed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask);
		context = this;
		user = new User(this);
		c_title = (EditText) findViewById(R.id.c_title);
		c_content = (EditText) findViewById(R.id.c_content);
		c_anon = (CheckBox) findViewById(R.id.c_anon);
		// Callers may hand in a title, content and source url; otherwise the saved draft is shown.
		String title = user.Request("title");
		String content = user.Request("content");
		if (title == null) {
			title = user.getCookie2("title");
		}
		if (content == null) {
			content = user.getCookie2("content");
		}
		url = user.Request("url");
		if (url == null) {
			url = "";
		}
		c_title.setText(title);
		c_content.setText(content);
	}

	public void saveContent() {
		if (closed) {
			return;
		}
		user.setCookie("title", c_title.getText().toString());
		user.setCookie("content", c_content.getText().toString());
	}

	@Override
	protected void onPause() {
		saveContent();
		super.onPause();
	}

	public void next() {
		String title = c_title.getText().toString().trim();
		String content = c_content.getText().toString().trim();
		if (title.equals("")) {
			c_title.requestFocus();
			Alert.show(context, "请填写标题");
			return;
		}
		if (content.equals("")) {
			c_content.requestFocus();
			Alert.show(context, "请填写详情内容");
			return;
		}
		saveContent();
		Intent intent = new Intent(context, AskPriceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putString("anon", c_anon.isChecked() ? "yes" : "no");
		bundle.putString("url", url);
		intent.putExtras(bundle);
		AskPriceActivity.AskActivity = this;
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	public void close() {
		closed = true;
		if (AskPriceActivity.AskActivity == this) {
			AskPriceActivity.AskActivity = null;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (AskPriceActivity.AskActivity == this) {
			AskPriceActivity.AskActivity = null;
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_button:
				next();
				break;
		}
	}
}
