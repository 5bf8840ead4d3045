/*
 * Shows the user's secret list in the "info" page mode, using a URL built from the session id. The
 * title button opens SecretAddActivity.
 */
package com.jalvinor.qingsu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import tools.User;

public class SecretActivity extends MyActivity {

	public LayoutInflater inflater;
	SecretAdaptper adapter;
	MyListView listview;
	SwipeRefreshLayout refresh;

	String url = "";
	int pageSize = 20;
	String sid = "";

	User user;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new SecretAdaptper(context);
		listview.setRefresh(refresh);
		adapter.setListView(listview);

		user = new User(context);
		sid = user.getSID();

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad();
			}
		});

		url = getString(R.string.server) + "home/secret.info.jsp?sid=" + sid;
		// Data is set only in onResume, so the list loads when the screen first appears. It loads
		// again each time the screen returns to the front, such as after the add screen closes.
		adapter.setPage("info");

	}

	public void onResume() {
		listview.setData(adapter, url, pageSize);
		super.onResume();
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.title_button:
			Intent intent = new Intent(context, SecretAddActivity.class);
			Bundle bundle = new Bundle();
			// The add screen receives fixed phone, uid and view id extras.
			bundle.putString("phone", "13000000000");
			bundle.putString("uid", "1000");
			bundle.putInt("id", R.id.main_letter);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;
		}
	}

}
