/*
 * Lists the signed-in user's gifts, received ones first and sent ones after tapping out, both from
 * gift/get.jsp with out adding type=out. In and Out each build a new GiftInAdapter and hand it
 * with the url to MyListView. Pull-to-refresh reloads whichever list was set last.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class GiftInActivity extends MyActivity {
    Context context;
    String url = "";
    public LayoutInflater inflater;
    MyListView listview;
    String uid = "0";
    int pageSize = 20;

    Title title;
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_in);

        context = this;
        user = new User(this);
        uid = user.getUID();

        listview = (MyListView) findViewById(R.id.listview);
        // Called before the refresh wiring, so the received list is the one shown first.
        In();

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // Links the pull-to-refresh layout to the list; its listener below calls ReLoad.
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });
    }

    public void In() {
        url = getString(R.string.server) + "gift/get.jsp?uid=" + uid;
        GiftInAdapter adapter = new GiftInAdapter(context, listview);
        adapter.setListView(listview);
        listview.setData(adapter, url);
    }

    public void Out() {
        // Same endpoint and uid as In, with type=out appended.
        url = getString(R.string.server) + "gift/get.jsp?uid=" + uid + "&type=out";
        GiftInAdapter adapter = new GiftInAdapter(context, listview);
        adapter.setListView(listview);
        listview.setData(adapter, url);
    }

    /**
     * The in and out views switch lists; a new adapter replaces the current one each time.
     */
    public void onClick(final View v) {
        if (v.getId() == R.id.in) {
            In();
        }
        if (v.getId() == R.id.out) {
            Out();
        }
    }

}
