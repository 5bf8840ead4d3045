/*
 * Shows the current user's block list. The talk/black.list.jsp URL with the user's uid is handed,
 * together with a TalkBlackAdapter, to MyListView, which loads the rows and shows them. A pull on
 * the SwipeRefreshLayout makes the list reload from that same URL.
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

public class TalkBlackActivity extends MyActivity {
	public LayoutInflater inflater;
	Context context;
	User user;
	Title title;
	
	String url="";
	int pageSize=20;
	
	MyListView listview;
	TalkBlackAdapter adapter;
	SwipeRefreshLayout refresh;
	/**创建Activity*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the Manager singleton.
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.talk_black);
		
		this.context=this;
		
		this.user = new User(this);
		String uid=this.user.getUID();
		
		// The uid is added to the URL once, when the activity is created.
		this.url = this.getString(R.string.server) + "talk/black.list.jsp?uid="+uid;
		
		this.listview = (MyListView)this.findViewById(R.id.listview);
		this.refresh = (SwipeRefreshLayout)this.findViewById(R.id.refresh);
		this.listview.setRefresh( this.refresh );
		
		this.adapter = new TalkBlackAdapter(context);
		this.adapter.setListView(listview);
		this.listview.setData(this.adapter, this.url);
		//下拉刷新
		this.refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				TalkBlackActivity.this.listview.ReLoad();
			}
		});
	}
}
