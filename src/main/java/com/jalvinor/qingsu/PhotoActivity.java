/*
 * Shows the user's photo feed in a list view loaded from the server feed URL for this uid, with a
 * page size of 10. Pulling down to refresh reloads the list, and the title's add button opens
 * AddAlbumActivity.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class PhotoActivity extends MyActivity {
	static PhotoActivity PhotoActivity;
	
	public LayoutInflater inflater;
	
	User user;
	Context context;
	Title title;
	
	String uid = "";
	String url = "";
	int pageSize = 10;
	
	FeedAdapter adapter;
	MyListView listview;
	SwipeRefreshLayout refresh; //刷新组件

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PhotoActivity = this;
		context = this;
		setContentView(R.layout.photo);
		
		user = new User(context);
		uid = user.getUID();
		
		// For uid 42 this gives the server base followed by feed/get.jsp?item=photo&uid=42.
		url = getString(R.string.server) + "feed/get.jsp?item=photo&uid=" + uid;
		Log.i("", "url:------------------" + url);
		
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new FeedAdapter(context);
		listview.setData(adapter, url, pageSize);
		
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		// Pulling down calls ReLoad on the list, which was given this same refresh layout just
		// above.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad();
			}
		});	
		
		title = (Title) findViewById(R.id.title);
		title.setMore(R.drawable.title_add, more_click);
	}
	

	private View.OnClickListener more_click = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(context,AddAlbumActivity.class);
			context.startActivity(i);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cleared only while the static reference still points to this instance.
		if (PhotoActivity == this)
			PhotoActivity = null;
		super.onDestroy();
	}
}
