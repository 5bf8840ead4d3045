/*
 * Shows a pull-to-refresh list of the comments the current user has sent, which MyListView pages
 * from comment/list.jsp through a CommentAdapter.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.MyLog;
import tools.User;

public class Comment2Activity extends MyActivity {
	Context context;
	User user;
	String url="";
	
	MyTitle title;
	public LayoutInflater inflater;
	MyListView listview;	
	SwipeRefreshLayout refresh;
	CommentAdapter adapter;
	int pageSize=20;	
	
	String uid="";
	String nick="";
	String item="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Manager.getInstance().addActivity(this);
		this.setContentView(R.layout.comment2);
		this.context=this;
		user=new User(this);
		this.uid=user.getUID2();
		this.title=(MyTitle)this.findViewById(R.id.title);
		
		// myuid and uid are both the current user's id; act=send picks sent comments, and the
		// millisecond timestamp t makes each URL unique.
		url=getString(R.string.server)+"comment/list.jsp?myuid="+user.getUID2()+"&uid="+uid+"&act=send&t="+System.currentTimeMillis();
		MyLog.show(url);
		listview=(MyListView)this.findViewById(R.id.listview);
		refresh=(SwipeRefreshLayout)this.findViewById(R.id.refresh);	
		listview.setRefresh(refresh);
		
		//导入Adapter
		adapter=new CommentAdapter(this.context);
		adapter.setListView(listview);
		listview.setData(adapter,url);
		
		//刷新事件
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});	
	}

}
