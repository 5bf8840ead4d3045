/*
 * Search screen that opens with the keyboard shown and queries the hall list by user id or
 * nickname. The search button or the keyboard's search action runs search, which classifies the
 * key and calls initURL. initURL builds the query and hands it to MyListView with a page size of
 * 20. A TextWatcher shows the clear icon only while the field has text.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tools.MyToast;
import tools.User;

public class SearchActivity extends MyActivity {

	public LayoutInflater inflater;
	HallAdapter adapter;

	SwipeRefreshLayout refresh;

	String url = "";
	int pageSize = 20;
	Context context;
	MyListView listview;
	User user;

	EditText c_key;
	TextView cancel, search;

	String response = "", type = "", content = "";

	ImageView clear;
	InputMethodManager mInputManager;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		context = this;

		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		user = new User(context);

		c_key = (EditText) findViewById(R.id.c_key);
		cancel = (TextView) findViewById(R.id.cancel);
		search = (TextView) findViewById(R.id.search);

		clear = (ImageView) findViewById(R.id.clear);

		c_key.requestFocus();
		c_key.setFocusable(false);
		c_key.setFocusable(true);
		c_key.setFocusableInTouchMode(true);
		c_key.requestFocus();
		// Asks the system to show the keyboard whenever this window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		c_key.addTextChangedListener(new EditChangedListener());
		
		//点击键盘的确认
		c_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					search();
				}
				// Returning false leaves the editor action unconsumed, so the default handling
				// still runs.
				return false;
			}
		});

		user = new User(context);
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new HallAdapter(context);
		adapter.setListView(listview);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad();
			}
		});
	}

	/**
	 * content must hold the raw key on entry, because the nick branch replaces it with the encoded
	 * form. search resets it on each call, so repeated searches are not encoded twice.
	 */
	public void initURL() {
		if ((type.equals("uid"))) {
			url = getString(R.string.server) + "hall/get.jsp?type=" + "uid" + "&key=" + content + "&myuid=" + user.getUID2();
		}
		if ((type.equals("nick"))) {
			try {
				content = URLEncoder.encode(content, "UTF-8");
			} catch (UnsupportedEncodingException e1) {

			}
			// Every % produced by encoding becomes @, so "a b&c" encodes to "a+b%26c" and is sent
			// as "a+b@26c".
			content = content.replaceAll("%", "@");
			url = getString(R.string.server) + "hall/get.jsp?type=" + "nick" + "&key=" + content + "&myuid=" + user.getUID2();
		}

		Log.e("--", url);
		listview.setData(adapter, url, pageSize);
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_back:
			finish();
			break;
		case R.id.clear:
			c_key.setText("");
			break;
		case R.id.search:
			search();
			break;
		}
	}

	public void search() {
		String key = c_key.getText().toString();
		// Only one or more ASCII digits count as an id. "123" searches by uid, while "12a" or "
		// 123" searches by nickname.
		boolean digit = key.matches("[0-9]+");
		
		if (key.equals("")) {
			MyToast.show(context, "请输入搜索内容");
		} else {
			hideSoftInput();
			content = key;
			if (digit)
				type = "uid";
			else
				type = "nick";
			initURL();
		}
	}

	public void finish() {
		super.finish();
		// Passing 0 for both animations closes the screen without a transition.
		overridePendingTransition(0, 0);
	}

	class EditChangedListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable edt) {
			String key = SearchActivity.this.c_key.getText().toString();
			if (key.equals("")) {
				clear.setVisibility(View.INVISIBLE);
			} else {
				clear.setVisibility(View.VISIBLE);
			}
		}

		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		}
	}

	public void hideSoftInput() {
		// Hides the keyboard opened for c_key before the results load.
		mInputManager.hideSoftInputFromWindow(c_key.getWindowToken(), 0);
	}

}
