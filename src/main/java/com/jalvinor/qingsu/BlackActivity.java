/*
 * Shows the current user's blacklist as a pull-to-refresh list. onCreate builds the blacklist
 * endpoint from the user's uid, links a BlackAdapter to the list view, and gives the list view the
 * adapter and URL. A swipe gesture asks the list view to reload.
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

public class BlackActivity extends MyActivity{
    SwipeRefreshLayout refresh;
    User user;
    Context context;
    Title title;
    public LayoutInflater inflater;
    String url="";
    int pageSize=20;
    MyListView listview;
    BlackAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.black);
        context=this;
        user=new User(this);

        String uid=user.getUID();
        // The uid goes into the query string unencoded, taken as returned by User.getUID().
        url=getString(R.string.server)+"home/black.jsp?uid="+uid;
        listview = (MyListView)findViewById(R.id.listview);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter=new BlackAdapter(context);
        // The adapter is linked to the list view before the list view receives the adapter and
        // URL.
        adapter.setListView(listview);
        listview.setData(adapter,url);
        // The refresh layout was first handed to the list view, and a swipe here calls ReLoad on
        // that same list.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });
    }

}
