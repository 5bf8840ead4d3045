/*
 * Shows the items served by user/wav.jsp in a paged list with pull-to-refresh, and stops the
 * shared VoicePlayer when the screen closes. onCreate builds the list URL from the uid that
 * user.Request returns. It then hands the adapter, the URL and the refresh layout to MyListView.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.ralvatia.VoicePlayer;
import com.my.Manager;
import com.my.MyActivity;

import tools.User;

public class UserWavActivity extends MyActivity {
    Context context;
    User user;

    UserWavAdapter adapter;

    String url="";
    int pageSize=20;

    String uid="";


    MyListView listview;
    SwipeRefreshLayout refresh;

    public LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.user_wav);

        context=this;
        user=new User(context);user.getSID();

        uid=user.Request("uid");

        // page_size is written into the URL as a fixed 20.
        url=getString(R.string.server)+"user/wav.jsp?uid="+uid+"&page_size=20";

        listview=(MyListView)findViewById(R.id.listview);
        refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);

        listview.setRefresh(refresh);
        adapter=new UserWavAdapter(context,null);
        adapter.setListView(listview);
        listview.setData(adapter,url);


        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // A pull-down gesture reloads the list through MyListView.
                listview.ReLoad();
            }
        });

    }

    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared VoicePlayer so audio does not keep playing after this activity is
        // destroyed.
        VoicePlayer.getInstance(context).stop();
    }

}
