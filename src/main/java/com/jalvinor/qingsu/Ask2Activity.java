/*
 * Shows a pull-to-refresh list of asks for the current session, backed by Ask2Adapter.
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

public class Ask2Activity extends MyActivity {
	
	Context context;
	User user;
	Ask2Adapter adapter;
	MyListView listview;
	SwipeRefreshLayout refresh;
	Title title;
	String url="";
	public LayoutInflater inflater;
	int pageSize=20;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.ask2);
		
		context=this;
		user=new User(context);
		String sid=user.getSID();
		// The list URL carries the session id from User.
		url=getString(R.string.server)+"ask/list.jsp?sid="+sid;

		listview= (MyListView) findViewById(R.id.listview);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);		
		listview.setRefresh(refresh);
		
		adapter=new Ask2Adapter(context);
		adapter.setListView(listview);
		// The list view gets both the adapter and the URL, so the list view, not this activity,
		// loads the data.
		listview.setData(adapter, url);
		
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				// A pull gesture reloads the list from the same URL.
				listview.ReLoad();
			}
		});
	}		
}
