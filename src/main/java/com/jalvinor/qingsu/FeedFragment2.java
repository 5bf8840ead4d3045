/*
 * Shows a paged feed list inside a pull-to-refresh container and stops shared voice playback when
 * the list reloads or the fragment pauses. onCreateView wires the list to the refresh layout, then
 * initURL hands the list the adapter, a fixed feed URL and a page size of 10, and the list loads
 * from there.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.ralvatia.VoicePlayer;

import tools.User;

public class FeedFragment2 extends Fragment {
	MyListView listview;

	String url="";

	FeedAdapter adapter;
	Context context;
	public LayoutInflater inflater;
	User user;
	int pageSize=10;
	String feed="";
	SwipeRefreshLayout refresh;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.feed, container, false);
		context = getContext();
		user=new User(context);
		listview = (MyListView)view.findViewById(R.id.listview);
		adapter=new FeedAdapter(context);
		refresh=(SwipeRefreshLayout)view.findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				StopVoice();
				listview.ReLoad();
			}
		});
		// Must run after listview, adapter and user are assigned above, because initURL uses all
		// three.
		initURL();
		return view;
	}

	public void initURL(){
		String type=user.getCookie("vip");
		String uid=user.getUID2();
		url= getString(R.string.server)+"feed/list.jsp?good=1";
		listview.setData(adapter,url,pageSize);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Resets the shared VoicePlayer instance: it stops the audio, sets cur to "-1" and clears
	 * playing, so no row still counts as the one playing.
	 */
	public void StopVoice(){
		VoicePlayer.getInstance(context).stop();
		VoicePlayer.getInstance(context).cur= "-1";
		VoicePlayer.getInstance(context).playing=false;
	}

	@Override
	public void onPause(){
		StopVoice();
		super.onPause();
	}

}
