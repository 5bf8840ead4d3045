/*
 * Lists click records for the current user. The adapter and the uid-specific url are handed to
 * MyListView, which loads the rows. A swipe on the refresh layout calls ReLoad.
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

public class ClickActivity extends MyActivity {

    User user;


    ClickAdapter adapter;

    Title title;
    MyListView listview;

    Context context;

    int pageSize = 20;

    public LayoutInflater inflater;

    String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.click);

        context = this;
        user = new User(this);
        String uid = user.getUID();

        url = getString(R.string.server) + "share/click.jsp?uid=" + uid;

        listview = findViewById(R.id.listview);
        adapter = new ClickAdapter(context);
        // The adapter learns its list view before setData receives both the adapter and the url.
        adapter.setListView(listview);
        listview.setData(adapter, url);

        SwipeRefreshLayout refresh = findViewById(R.id.refresh);
        // The layout is given to the list view as well as to the listener below, which only starts
        // ReLoad.
        listview.setRefresh(refresh);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });

    }
}
