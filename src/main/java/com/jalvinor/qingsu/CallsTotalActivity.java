/*
 * Shows all of the current user's call records in a paged, pull-to-refresh list, with CallsAdapter
 * binding the rows and MyListView loading the data. The URL carries only the session id: there is
 * no type or date filter and no header config.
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

/**
 * 所有通话记录
 */

public class CallsTotalActivity extends MyActivity {
	Context context;
	User user;
	String url = "";
	MyListView listview;
	CallsAdapter adapter;
	SwipeRefreshLayout refresh;
	int pageSize = 20;
	Title title;
	 public LayoutInflater inflater;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加Activity
		Manager.getInstance().addActivity(this);

		setContentView(R.layout.calls_total);
		context = this;
		user = new User(this);

		String sid = user.getSID();

		// Built once; every refresh reloads this same URL.
		url = getString(R.string.server) + "home/calls.jsp?sid=" + sid;

		listview = (MyListView) findViewById(R.id.listview);

		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);

		adapter = new CallsAdapter(context);
		// 初始化确认
		adapter.setListView(listview);
		// 初始化数据
		listview.setData(adapter, url);

		// 下拉刷新
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh only reloads the list.
				listview.ReLoad();
			} 
		});
  
	}// end oncreate

	
	
}
