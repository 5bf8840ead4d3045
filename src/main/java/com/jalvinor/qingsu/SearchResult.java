/*
 * Shows hall results for a user id or nickname read through user.Request. The query is built once
 * in onCreate and handed to MyListView with a page size of 20, and pull-to-refresh reloads the
 * same URL.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tools.User;

public class SearchResult extends MyActivity {

	public LayoutInflater inflater;
	HallAdapter adapter;

	SwipeRefreshLayout refresh;

	String url = "";
	int pageSize = 20;
	Context context;
	MyListView listview;
	User user;

	String response = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		context = this;

		user = new User(this);
		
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
		
		initURL();
	}

	public void initURL(){
		String uid = user.Request("uid");
		String nick = user.Request("nick");
		user.Request("type");
		
		// When both values are present, the nickname query is built second and replaces the id
		// query.
		if((uid!=null)){
			url = getString(R.string.server) + "hall/get.jsp?type="+"uid"+"&key="+uid+"&myuid="+user.getUID2();
		}
		if((nick!=null)){
			try {
				nick = URLEncoder.encode(nick, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				
			}
			// Encoded % signs are sent as @, as in SearchActivity, so "a&b" becomes "a@26b".
			nick = nick.replaceAll("%", "@");
			url = getString(R.string.server) + "hall/get.jsp?type="+"nick"+"&key="+nick+"&myuid="+user.getUID2();
		}

		Log.e("--", url);
		listview.setData(adapter, url, pageSize);
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		}
	}

}
