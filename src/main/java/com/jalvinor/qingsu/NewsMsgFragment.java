/*
 * Message page of NewsFragment: lists letters fetched from the server's letters.jsp for the
 * current session id, ten per page, through MyListView and LettersAdapter. Pull-to-refresh calls
 * ReLoad on the same list, and MsgTime passes a time value on to the adapter.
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

//消息
public class NewsMsgFragment extends Fragment {
	MyListView listview;
	LettersAdapter adapter;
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
	
	String sid = "";
	User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.news_msg, container, false);
		context = getContext();
		user = new User(context);
		uid = user.getUID2();
		// The session id is read once here and baked into the url by initURL.
		sid = user.getSID2();
		listview = (MyListView) rootView.findViewById(R.id.listview);
		adapter = new LettersAdapter(context);
		refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
		// The list is given the refresh layout so it can control the spinner during loads.
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
			
		});
		// Must run after listview and adapter are assigned, since setData uses both.
		initURL();
		return rootView;
	}


	public void MsgTime(String time) {
		adapter.setState(time);
	}
	
	public void setItem(String item){
		this.item = item;
	}
	
	public void initURL() {
		// For example a server string ending in "/" plus "letter/letters.jsp?sid=" plus the
		// session id.
		url = getString(R.string.server) + "letter/letters.jsp?sid=" + sid;
		listview.setData(adapter, url, pageSize);
	}
}
