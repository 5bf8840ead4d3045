/*
 * Shows a pull-to-refresh list of users for the current uid and lets the user tick several. The
 * title button returns the ticked users to the caller as a JSON array. MyListView loads the pages
 * from the URL into AskSomeAdapter, and submit reads the ticked rows back through getData.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.MyLog;
import tools.Title;
import tools.User;

public class AskSomeActivity extends MyActivity {
	Context context;
	MyListView listview;
	AskSomeAdapter adapter;
	Title title;
	SwipeRefreshLayout refresh;
	String url = "";
	int pageSize = 20;
	static final int CONF = 1;
	public LayoutInflater inflater;
	User user;
	MyTitle c_title;
	TextView c_content;
	String type = "";
	String response = "";
	String uid = "";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.ask_some);
		context = this;
		user = new User(context);
		c_title = (MyTitle)findViewById(R.id.title);
		c_content = (TextView)findViewById(R.id.content);
		user.getSID();
		uid = user.getUID2();
		type = user.Request("type");
		if (type == null ) {
			type = "";
		}
		// The list source is the hall endpoint with type=angel, scoped to the current uid.
		url = getString(R.string.server) + "hall/get.jsp?type=angel&uid="+uid;
		MyLog.show(url);
		listview = (MyListView) findViewById(R.id.listview);
		refresh = (SwipeRefreshLayout)findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		adapter = new AskSomeAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
		// A pull gesture reloads the list from the start through MyListView.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});
	}
	/**
	 * Returns getData's JSON array under "data" with result code 9, which
	 * AskPriceActivity.onActivityResult matches before parsing. If nothing is ticked, the array is
	 * "[]".
	 */
	public void submit() {
		String data = adapter.getData();
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		intent.putExtras(bundle);
		AskSomeActivity.this.setResult(9, intent);
		AskSomeActivity.this.finish();
	}
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_button:
			submit();
			break;
		}
	}
}
