/*
 * Shows the current user's gift list of type out. onCreate builds the gift/get.jsp URL from the
 * server string and the user's uid, then hands the URL and a GiftInAdapter to the MyListView,
 * which does the loading. Pulling the SwipeRefreshLayout calls ReLoad on the list. onClick opens
 * either gift activity with the same opening animation.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class GiftOutActivity extends MyActivity
{
	Context context;
	User user;
	Title title;
	MyListView listview;
	GiftInAdapter adapter;
	public LayoutInflater inflater;
	String url="";
	int pageSize=20;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_out);
		context=this;
		user=new User(this);
		String uid=user.getUID();
		url=getString(R.string.server)+"gift/get.jsp?uid="+uid+"&type=out";

		listview=(MyListView) findViewById(R.id.listview);
		// The adapter receives the list view twice, once through the constructor and once through
		// setListView.
		adapter=new GiftInAdapter(context,listview);
		adapter.setListView(listview);
		listview.setData(adapter,url);

		SwipeRefreshLayout refresh=findViewById(R.id.refresh);
		listview.setRefresh(refresh);

		//下拉开始刷新动作
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});
	}

	public void onClick(View view)
	{
		if(view.getId()==R.id.in)
		{
			Intent intent=new Intent(context, GiftInActivity.class);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}

		if(view.getId()==R.id.out)
		{
			// No intent flags are set, so tapping out from this screen stacks another
			// GiftOutActivity on top of this one.
			Intent intent=new Intent(context, GiftOutActivity.class);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}
	}

}
