/*
 * Screen for finding users to add to the secret list. It ties a SecretAdaptper to a
 * pull-to-refresh list; pulling down reloads the list. A tap on the search view builds a uid or
 * nickname query URL and loads it in "add" mode.
 */
package com.jalvinor.qingsu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;
import com.my.MyEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tools.MyToast;

public class SecretAddActivity extends MyActivity {
    public LayoutInflater inflater;
    MyListView listview;
    SecretAdaptper adapter;
    String url = "";
    int pageSize = 20;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secret_add);
        listview = findViewById(R.id.listview);
        adapter = new SecretAdaptper(context);
        adapter.setListView(listview);
        SwipeRefreshLayout refresh = findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });
    }
    public void Search() {
        String url;
        String key = ((MyEditText) findViewById(R.id.s_key)).getText().toString();
        boolean is_int_key = key.matches("[0-9]+");
        if(key.equals("")) {
            MyToast.show(context, "请输入ID或者昵称");
            return;
        }
        if(is_int_key) {
            url = getString(R.string.server) + "hall/uid.jsp?uid=" + key;
        } else {
            try {
                key = URLEncoder.encode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            key = key.replaceAll("%", "@");
            url = getString(R.string.server) + "hall/nick.jsp?nick=" + key;
        }
        adapter.setPage("add");
        // Setting the page before the data means rows drawn from this URL already pick their
        // buttons in add mode.
        listview.setData(adapter, url, pageSize);
    }
    public void onClick(View v) {
        if(v.getId() == R.id.search) Search();
    }
}
