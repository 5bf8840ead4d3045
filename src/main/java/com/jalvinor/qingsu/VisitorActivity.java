/*
 * Lists the visitors, fans or followed users of a user, chosen by the table request value, and
 * loads pages from the server into a MyListView with pull-to-refresh.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.User;

public class VisitorActivity extends MyActivity {
	MyTitle title;
	VisitorAdapter adapter;
	SwipeRefreshLayout refresh;
	MyListView listview;
	Context context;
	User user;
	String url = "";
	public LayoutInflater inflater;
	int pageSize=20;
	String sid="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitor);
		context = this;
		user=new User(this);
		title = (MyTitle) findViewById(R.id.title);

		// An unknown table value leaves the title from the layout, and the value still goes into
		// the server URL unchanged.
		String table = user.Request("table");// visitor访客，fans 粉丝，follow 关注
		if (table.equals("visitor"))
			title.setText("访客");
		if (table.equals("fans"))
			title.setText("粉丝");
		if (table.equals("follow"))
			title.setText("关注");

		String uid = user.Request("uid");
		sid=user.getSID2();
		// Without a uid parameter, the list belongs to the signed-in user.
		if (uid == null)
			uid = user.getUID2();
		url = getString(R.string.server)+"home/table.jsp?uid=" + uid + "&table="+table ;
		listview=(MyListView)findViewById(R.id.listview);
		refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
		// The list gets the refresh layout so it can control the spinner; pulling down reloads
		// from the same URL.
		listview.setRefresh(refresh);
		
		adapter=new VisitorAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad();
			}
		});
	}
}
