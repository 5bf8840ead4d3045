/*
 * Lists hall entries of one category. The type and name are read through user.Request, and the
 * name becomes the title. type selects the server list that MyListView loads, with
 * pull-to-refresh.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.MyLog;
import tools.User;

public class SearchTypeActivity extends MyActivity {

	public LayoutInflater inflater;
	HallAdapter adapter;

	SwipeRefreshLayout refresh;

	String url = "";
	int pageSize = 20;
	Context context;
	MyListView listview;
	User user;

	MyTitle title;

	String type = "", name = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the shared Manager instance before its layout is set.
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.search_type);
		context = this;
		title = (MyTitle) findViewById(R.id.title);
		user = new User(context);
		type = user.Request("type");
		name = user.Request("name");
		title.setText(name);

		url = getString(R.string.server) + "hall/search.type.angel.jsp?type=" + type;
		
		MyLog.show(url);

		listview = (MyListView) findViewById(R.id.listview);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);

		adapter = new HallAdapter(context);
		adapter.setListView(listview);
		// This is the two-argument setData, so no page size is given here, unlike the search
		// screens.
		listview.setData(adapter, url);

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad();
			}
		});
	}

}
