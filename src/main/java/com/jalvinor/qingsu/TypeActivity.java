/*
 * Shows a server list from home/calls.jsp, drawn by CallsAdapter in a pull-to-refresh list, after
 * registering this activity with Manager. The URL carries the session id from User and is set once
 * in onCreate, so each pull-down reloads the same request.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.User;

public class TypeActivity extends MyActivity {
    
    Context context;
    CallsAdapter adapter;
    
    MyListView listview;
    
    public LayoutInflater inflater;
    SwipeRefreshLayout refresh;
    
    String url="";
    
    int pageSize=20;
    
    User user;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.type);
        context=this;
        user=new User(this);
        String sid=user.getSID();
        // The session id is read once; a later change takes effect only when the screen is created
        // again.
        url=getString(R.string.server)+"home/calls.jsp?sid="+sid;
        
        listview=(MyListView)findViewById(R.id.listview);
        refresh = (SwipeRefreshLayout)findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter=new CallsAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {  
              @Override  
              public void onRefresh() { //在这里去获取列表数据
                      listview.ReLoad();
              }  
          });  
    }
    
    
}
