/*
 * Shows a pull-to-refresh list of the user's records loaded from home/record.jsp and drawn by
 * RecordAdapter. The URL is built once from the session id and an optional act value from the
 * caller. The title button opens PayActivity.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class RecordActivity extends MyActivity
{
	Context context;
	
	Title title;
	User user;
	MyListView listview;		//列表
	RecordAdapter adapter;			//适配器
	
	SwipeRefreshLayout refresh;	//刷新控件
	
	public LayoutInflater inflater;
	
	String url = "";
	int pageSize = 20;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		// Registers this screen with the shared Manager.
		Manager.getInstance().addActivity(this);
			
		context = this;
		
		//user
		user = new User(this);
		String sid = user.getSID();
		
		String act = user.Request("act");
		// A missing act becomes empty, so the query carries "act=" rather than "act=null".
		if (act == null) act = "";
		
		// sid and act go into the query without encoding.
		url = getString(R.string.server)+"home/record.jsp?sid="+sid+"&act="+act;
		
		listview = (MyListView)findViewById(R.id.listview);	
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		
		adapter = new RecordAdapter(context);
		// The adapter receives the list view before setData hands it the adapter.
		adapter.setListView(listview);
		listview.setData(adapter, url);
		
		//SwipeRefreshLayout		
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			public void onRefresh(){
				// A refresh reloads the same URL built in onCreate.
				listview.ReLoad();
			}
		}); 	
	}
	
	public void onClick(View v){
		switch(v.getId()){
			case R.id.title_button:
				Intent intent2=new Intent(context,PayActivity.class);
	    		startActivity(intent2);
	    		
	    		//灰入动画
				overridePendingTransition(R.anim.activity_open_enter ,R.anim.activity_open_exit);
				break;
	   }
	}
}
