/*
 * Shows the users recorded for one talk. It builds the list URL from the talk_id request value and
 * passes the adapter and URL to MyListView, which loads the data. A pull-down on the
 * SwipeRefreshLayout calls ReLoad to fetch the list again.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.MyLog;
import tools.User;

public class TalkViewActivity extends MyActivity {
	TalkViewAdapter adapter;
	MyListView listview;
	SwipeRefreshLayout refresh;
	String url="";
	Context context;
	public LayoutInflater inflater; 
	User user;
	MyTitle title;
	String sid;
	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		setContentView(R.layout.visitor);
		context=this;
		user=new User(this);
		title=(MyTitle)findViewById(R.id.title);
		String talk_id=user.Request("talk_id");
		// The timestamp makes each screen opening request a distinct URL.
		url=getString(R.string.server)+"talk/notify.view.jsp?talk_id="+talk_id+"&t="+System.currentTimeMillis();
		MyLog.show(url);
		listview=(MyListView)findViewById(R.id.listview);
		refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
		// The refresh layout and adapter are attached to the list before setData receives the URL.
		listview.setRefresh(refresh);	
		adapter=new TalkViewAdapter(context);			
		adapter.setListView(listview);
		listview.setData(adapter, url);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});
        
	}
	
}
