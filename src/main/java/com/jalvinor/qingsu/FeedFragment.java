/*
 * Shows a feed list filtered with good=1. It inflates the feed layout, attaches a FeedAdapter and
 * pull-to-refresh to MyListView, and initURL hands the list its URL with a page size of 10. A
 * refresh reloads the same URL.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;

import tools.User;

public class FeedFragment extends Fragment{
	User user;
	Context context;
	String url="";
	MyListView listview;
	FeedAdapter adapter;
	SwipeRefreshLayout refresh;
	public LayoutInflater inflater;
	int pageSize=10;
	String feed="";
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containner,Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.feed, containner, false);
        context=getContext(); 
		user=new User(context);

		listview=view.findViewById(R.id.listview);
		adapter=new FeedAdapter(context);
		adapter.setListView(listview);  
		
		refresh=view.findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad(); 
			}
		});
		// This must run after listview and adapter are assigned above, because initURL passes both
		// to setData.
		initURL();	
        return view;
    }
	@Override
	public void onResume(){
		super.onResume();
	}
	
	public void initURL(){
		user.getCookie("vip");
		user.getUID2();
		// The URL carries only the good=1 filter, with no uid or session value.
		url=getString(R.string.server)+"feed/list.jsp?good=1";
		
		listview.setData(adapter, url,pageSize);
	}
	
}
