/*
 * Shows a server ranking list in a pull-to-refresh list, with a radio group choosing the ranking
 * type. onCreateView inflates the layout and ties the list, adapter and refresh view together. It
 * then calls initRadio and initURL, so the first list loads with the default type. Checking a
 * radio button makes that button's content description the new type and reloads through initURL.
 * Pulling down reloads the current URL.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;

import tools.MyLog;

public class TopFragment extends Fragment{

	/**
	 * Query type used until a radio button is checked, after which it holds the checked button's
	 * content description.
	 */
	String type="sum_month";
	String url;
	RadioGroup radioGroup;
	Context context;
	TopAdapter adapter;
	MyListView listview;
	SwipeRefreshLayout refresh;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
		View v=inflater.inflate(R.layout.top, container, false);
		context=this.getContext();
		radioGroup=(RadioGroup)v.findViewById(R.id.radioGroup);
		listview=(MyListView)v.findViewById(R.id.listview);
		adapter=new TopAdapter(context);
		refresh = (SwipeRefreshLayout)v.findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		adapter.setListView(listview);
		listview.page_enable = false;
		
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {  
            @Override  
            public void onRefresh() { //在这里去获取列表数据
				listview.ReLoad();
            }  
        });  
		
		initRadio();
		initURL();
		// The title button's android:onClick reaches the host activity, not this fragment.
		v.findViewById(R.id.title_button).setOnClickListener(this::onClick);
		// Kept for the radio listener, which looks up the checked button inside this view.
		view=v;
        return v;
    }
	View view;

	public void initURL(){
		// With the default type the request is the server string followed by
		// hall/top.jsp?type=sum_month.
		url=getString(R.string.server)+"hall/top.jsp?type="+type;
		MyLog.show(url);
		listview.setData(adapter, url);
	}

	public void initRadio(){
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton rb=(RadioButton)view.findViewById(radioGroup.getCheckedRadioButtonId());
					type=(String )rb.getContentDescription();
					initURL();
				}
		});
	}


	public void onClick(View v){
		if(v.getId()==R.id.title_button){
			Intent intent = new Intent(context,Web.class);
			Bundle bundle = new Bundle();                 
			bundle.putString("url", getString(R.string.server)+"/doc/top.jsp");
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity)context). overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);  
		}
	}


	
}
