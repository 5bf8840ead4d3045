/*
 * Lists the user's uploaded certificates. onCreate builds the list URL from the user's id and
 * hands it, with a CertAdapter, to MyListView. A pull-to-refresh gesture reloads that list, and
 * the title button opens CertAddActivity to add a certificate.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class CertActivity extends MyActivity {
	CertAdapter adapter;
	String url = "";
	MyListView listview;
	Context context;
	SwipeRefreshLayout refresh;
	Title title;
	int pageSize = 20;
	public LayoutInflater inflater;
	User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Manager mag = Manager.getInstance();
		// Registers this screen with the shared Manager instance.
		mag.addActivity(this);
		setContentView(R.layout.cert);

		context = this;
		user=new User(context);
		String uid=user.getUID2();
		// The list endpoint is keyed by the id from getUID2, the same id CertAdapter sends with
		// deletions.
		url = getString(R.string.server) + "file/cert.jsp?uid=" + uid;

		Log.e("--","url----------------------"+url);

		listview = (MyListView) findViewById(R.id.listview);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		adapter = new CertAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
		// Paging is switched off after the data source is set.
		listview.page_enable = false;

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads the whole list from url.
				listview.ReLoad();
			}
		});

	}

	/**
	 * Only the title button is handled; it opens the add screen with the open transition
	 * animation.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button: {
			Intent intent = new Intent(context, CertAddActivity.class);
			context.startActivity(intent);
			overridePendingTransition(
					R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;
		}
			
		}

	}

}
