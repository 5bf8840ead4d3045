/*
 * Shows the feed list in a recycler view. onCreateView builds a HallFeedAdapter, passes it and the
 * list URL (with good=1) to the MyRecyclerView, and wires pull-to-refresh to reload the list.
 * Whenever the fragment pauses, the shared voice player is stopped and its state is reset.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvatia.VoicePlayer;
import com.syrerix.MyRecyclerView;

import tools.User;

public class HallFeedFragment extends Fragment {
    Context context;
    MyRecyclerView listview;
    HallFeedAdapter adapter;
    SwipeRefreshLayout refresh;
    String url = "";
    public LayoutInflater inflater;
    User user;
    int pageSize = 10;
    String feed = "";
    ImageView banner;

    // 重写 onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hall_feed, container, false);
        context = getContext();
        user = new User(context);
        user.getSID();
        user.getUID2();
        url = getString(R.string.server) + "feed/list.jsp?good=1";
        listview = (MyRecyclerView) view.findViewById(R.id.listview);
        listview.setLayoutManager(new LinearLayoutManager(context));
        adapter = new HallFeedAdapter(context, listview);
        // The list receives both the adapter and the URL, so it does its own loading from the
        // endpoint.
        listview.setData(adapter, url);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        // Swiping down calls ReLoad on the list, which was also given the refresh layout.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });
        banner = (ImageView) listview.findViewById(R.id.banner);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Stops the shared player, sets its current item to "-1" and clears its playing flag.
     */
    public void StopVoice() {
        VoicePlayer.getInstance(context).stop();
        VoicePlayer.getInstance(context).cur = "-1";
        VoicePlayer.getInstance(context).playing = false;
    }

    @Override
    public void onPause() {
        // Pausing the fragment always stops any voice playback before the base class handles the
        // pause.
        StopVoice();
        super.onPause();
    }
}
