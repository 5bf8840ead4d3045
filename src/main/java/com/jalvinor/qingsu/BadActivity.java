/*
 * Shows a pull-to-refresh list from the bad.jsp endpoint for the current uid and role, with
 * MyListView loading pages into BadAdapter.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class BadActivity extends MyActivity {
	Context context;
	MyListView listview;
	BadAdapter adapter;
	Title title;
	User user;
	public LayoutInflater inflater;
	String url = "";
	int pageSize = 20;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.bad);
		context = this;
		user = new User(this);
		String uid = user.getUID2();
		String role = user.getCookie("role");
		// The role cookie is appended as it is; by string concatenation, a null role becomes the
		// text "null".
		url = getString(R.string.server) + "home/bad.jsp?uid=" + uid + "&role=" + role;
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new BadAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);
		listview.setRefresh(swipeLayout);
		// A pull reloads the list through MyListView.ReLoad.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad();
			}
		});
	}
}
