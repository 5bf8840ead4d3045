/*
 * Shows a swipe-to-refresh list of entries that MyListView loads from share/info.jsp using the
 * session id, with the same row adapter as the invite screen. Tapping the remark view opens the
 * invite document page in Web, passing its address as the "url" extra.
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

import tools.Title;
import tools.User;

public class InviteInfoActivity extends MyActivity {
    Context context;
    String url = "";
    public LayoutInflater inflater;
    int pageSize = 20;
    InviteAdapter adapter;
    MyListView listview;
    User user;
    Title title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_info);
        context = this;
        user = new User(this);
        String sid = user.getSID();
        url = getString(R.string.server) + "share/info.jsp?sid=" + sid;
        listview = findViewById(R.id.listview);
        adapter = new InviteAdapter(context);
        // The adapter is linked to the list first, and then setData gives the list the adapter and
        // the address to load.
        adapter.setListView(listview);
        listview.setData(adapter, url);
        SwipeRefreshLayout refresh = findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        // Pulling down reloads the list from the address that was given to setData.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //执行刷新操作
                listview.ReLoad();
            }
        });
    }

    public void onClick(View v) {
        if (v.getId() == R.id.c_remark) {
            String url = getString(R.string.server) + "doc/invite.jsp";
            Intent info = new Intent(context, Web.class);
            Bundle bd = new Bundle();
            bd.putString("url", url);
            info.putExtras(bd);
            context.startActivity(info);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }
}
