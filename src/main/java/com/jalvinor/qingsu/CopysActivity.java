/*
 * Shows a pull-to-refresh list of copy posts for the signed-in user. onCreate wires a CopyAdapter
 * into the MyListView and makes a swipe reload it. onStart rebuilds the request URL and hands it
 * to the list every time the screen becomes visible.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;

import org.json.JSONArray;

import tools.BarUtils;
import tools.MyLog;
import tools.User;

public class CopysActivity extends AppCompatActivity {

	final static int INFO = 1;

	User user;
	SwipeRefreshLayout refresh;
	Context context;
	String uid="0";
	CopyAdapter adapter;
	MyListView listview;
	JSONArray jsons = null;
	String id="";

	String response;
	String url;



	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BarUtils.setBarMainPage(this);
		setContentView(R.layout.dub);

		context = this;
		user = new User(this);
		uid = user.getUID2();

		listview = (MyListView)findViewById(R.id.listview);
		adapter = new CopyAdapter(context);
		adapter.setListView(listview);
		refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});

		id=user.Request("id");
	}


	@Override
	public void onStart() {
		initURL();
		listview.setScroll(true);
		super.onStart();
	}

	public void initURL() {
		// The current time in the query makes each URL unique, so the response is not served from
		// an HTTP cache, and the uid is the one read in onCreate.
		String url = getString(R.string.server)+"dub/copy.list.jsp?t="+System.currentTimeMillis()+"&uid="+uid;
		MyLog.show(url);
		listview.setData(adapter, url, 10);
	}

	/**
	 * Only the back button in the title bar is handled here, and it closes the screen.
	 */
	public void onClick(View v) {
		int id=v.getId();
		if (id==R.id.title_back){
			finish();
		}
	}
}
