/*
 * Shows one list that switches between income records and withdrawal records fetched from the
 * server for the current session. Each switch builds a new adapter, binds it to the same
 * MyListView and gives it a new URL. Pull-to-refresh reloads whichever list is current, and the
 * title button opens WithdrawActivity.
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
import com.my.MyActivity;

import tools.User;

public class IncomeActivity extends MyActivity {
	public LayoutInflater inflater;
	Context context;
	String url = "";
	int pageSize = 20;
	String sid = "";
	MyListView listview;
	User user;
	SwipeRefreshLayout refresh;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.income);
		context = IncomeActivity.this;
		user = new User(this);
		sid = user.getSID();
		listview = (MyListView) findViewById(R.id.listview);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				// Reloads whatever adapter and URL setData last installed.
				listview.ReLoad();
			}
		});
		
		// Income is the list shown first.
		getIncome();
	}
	public void getIncome(){
		// The session id is the only query parameter and is appended unencoded.
		url = getString(R.string.server) + "home/income.jsp?sid="+sid;
		Log.e("--", "myurl:"+url);
		IncomeAdapter adapter = new IncomeAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
	}
	public void getWithdraws(){
		url = getString(R.string.server) + "home/withdraws.jsp?sid="+sid;
		WithdrawsAdapter adapter = new WithdrawsAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
	}
	
	/**
	 * Dispatches on view id; any id not listed is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
			Intent intent = new Intent(context,WithdrawActivity.class);
			startActivity(intent);
			// Must come right after startActivity to replace the default transition.
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;
		case R.id.radio_income:
			getIncome();
			break;
		case R.id.radio_withdraws:
			getWithdraws();
			break;
		}
	}
	
}
