/*
 * Shows the signed-in user's roles in a list that can be pulled to refresh, and opens the screen
 * for adding a role. onCreate builds the role list address from the server string and the stored
 * sid. onStart then gives that address and a new RoleAdapter to the list and makes pull-to-refresh
 * reload it.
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

import tools.User;

/**
 * 角色列表
 */
public class RoleActivity extends MyActivity {
		
	String url = "";
	MyListView listview;
	SwipeRefreshLayout refresh;
	RoleAdapter adapter;
	User user;
	Context context;
	public LayoutInflater inflater;
	int pageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.role);
		
		context = this;

		user = new User(this);
		String sid = user.getSID();
		
		// Built once per creation; onStart relies on it already being set.
		url = getString(R.string.server)+"role/info.jsp?sid="+sid;
	}

	/**
	 * Runs each time the screen becomes visible, for example on return from RoleAddActivity, so
	 * the adapter and list binding are rebuilt every time.
	 */
	@Override
	public void onStart(){
		
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new RoleAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
		
		refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			public void onRefresh(){
				listview.ReLoad();
			}
		});
		
		super.onStart();
	}
	
	//-------------------------
	
	/**
	 * 按钮事件
	 * 
	 * @param view
	 */
    public void onClick(View view){
		if(view.getId()==R.id.title_button){
			AddRole();
		}
	}
	
	/**
	 * 添加窗口
	 */
	public void AddRole(){
		// An empty bundle is attached; the add screen gets no extras.
		Intent intent = new Intent(context, RoleAddActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	}
}
