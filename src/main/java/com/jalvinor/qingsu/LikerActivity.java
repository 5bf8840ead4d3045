/*
 * Shows users from the liker endpoint, with the session id in the query, through LikerAdapter. A
 * pull reloads the same URL.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class LikerActivity extends MyActivity {
	Context context;
	User user;
    LikerAdapter adapter;
	MyListView listview;
	public LayoutInflater inflater;
	String url = "";
	int pageSize = 20;
	Title title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liker);
		context = this;

		user = new User(context);
		String sid = user.getSID();
		url = getString(R.string.server) + "home/liker.jsp?sid=" + sid;
		
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new LikerAdapter(context);
		adapter.setListView(listview);

		// No page size is passed here, unlike the conversation list.
		listview.setData(adapter, url);

		final SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);

		listview.setRefresh(refresh);

		// The refresh layout is given to the list before the listener is set, and the listener
		// only triggers ReLoad.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});

	}

}
