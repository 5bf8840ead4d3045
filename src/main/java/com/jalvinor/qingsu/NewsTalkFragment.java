/*
 * Talk page of NewsFragment: lists talk news from the server's talk/news.jsp for the current UID,
 * ten per page, through MyListView and TalkNewsAdapter, with pull-to-refresh reloading the list.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;

import tools.User;

public class NewsTalkFragment extends Fragment {
	MyListView listview;
	TalkNewsAdapter adapter;
	Context context;
	public LayoutInflater inflater;	
	RadioButton talk, my;
	ImageView btn_add;
	SwipeRefreshLayout refresh;
	
	String uid;
	String url = "";
	int pageSize = 10;	
	String feed = "";
	public String item = "";
	User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the news_msg layout, so it looks up the same listview and refresh ids as the
		// message page.
		View rootView = inflater.inflate(R.layout.news_msg, container, false);
		context = getContext();
		user = new User(context);
		uid = user.getUID2();
	
		listview = (MyListView) rootView.findViewById(R.id.listview);
		adapter = new TalkNewsAdapter(context);
		refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
			
		});
		initURL();
		return rootView;
	}

	
	public void setItem(String item){
		this.item = item;
	}
	
	public void initURL() {
		// The uid comes from onCreateView, so a login after that is only picked up when the view
		// is created again.
		url = getString(R.string.server) + "talk/news.jsp?uid=" + uid;
		listview.setData(adapter, url, pageSize);
	}
}
