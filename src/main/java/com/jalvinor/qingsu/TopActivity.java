/*
 * Shows a ranking list whose server URL depends on the selected radio button, with pull-to-refresh
 * and paging turned off. initURL builds the hall/top.jsp query from type and hands the adapter and
 * URL to the list. It runs again on each radio change, and a pull reloads the current data.
 */
package com.jalvinor.qingsu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import tools.MyLog;

public class TopActivity extends MyActivity {
	
	MyListView listview;
	TopAdapter adapter;

	/**
	 * Ranking type used for the first load, until a radio button changes it.
	 */
	String type="sum_month";
	String url;

    SwipeRefreshLayout refresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 	setContentView(R.layout.top);

	 	listview=(MyListView)findViewById(R.id.listview);			
		// context is inherited and is not set in this class.
		adapter=new TopAdapter(context);

        refresh=(SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter.setListView(listview);
        listview.page_enable=false;
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });

		initRadio();
        initURL();
	}

	public void initURL(){
        url=getString(R.string.server)+"hall/top.jsp?type="+type;
        MyLog.show(url);
        listview.setData(adapter,url);
    }

	public void initRadio(){
	 	RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

				RadioButton radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                // Each radio button's content description holds the type value sent to the server,
                // so it must be a String for this cast. The list is then pointed at the new URL.
                type=(String)radioButton.getContentDescription();
                initURL();
            }
        });
 	}

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_button:
                Intent intent = new Intent(context,Web.class);
                Bundle b = new Bundle();
                // Opens Web on the server's ranking document page.
                b.putString("url",getString(R.string.server)+"/doc/top.jsp");
                intent.putExtras(b);
                context.startActivity(intent);
                //主界面跳转动画
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            default:
                break;
        }
    }
}
