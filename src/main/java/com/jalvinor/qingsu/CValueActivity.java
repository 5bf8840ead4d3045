/*
 * Shows a pull-to-refresh list from the cvalue endpoint, keyed by the session id, using a
 * ValueAdapter. onCreate builds the URL, links the adapter to the list view, and gives the list
 * view the adapter and URL. A swipe calls ReLoad on the list view.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class CValueActivity extends MyActivity {
    SwipeRefreshLayout refresh;
    User user;
    Context context;
    Title title;
    public LayoutInflater inflater;
    String url="";
    int pageSize=20;
    MyListView listview;
    ValueAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.cvalue);
        context=this;
        user=new User(this);
        String sid=user.getSID();
        // The sid is added to the query string as returned by User.getSID(), without encoding.
        url=getString(R.string.server)+"home/cvalue.jsp?sid="+sid;
        listview = (MyListView)findViewById(R.id.listview);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter=new ValueAdapter(context);
        // The adapter is linked to the list view before the list view receives the adapter and
        // URL.
        adapter.setListView(listview);
        listview.setData(adapter,url);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });
    }
}
