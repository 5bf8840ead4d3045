/*
 * Fragment showing a pull-to-refresh list of talk answers, whose URL is built from a type value (a
 * uid, "0", or "my" for the current user) plus the user's ids. The static viewPager must be set
 * before the view is created, because it is passed to the adapter and its scrolling is turned on
 * in onResume. On start, the list and adapter are registered with the shared YunPlayer, and voice
 * playback stops on refresh or when the app leaves the top task.
 */
package com.jalvinor.qingsu;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.list.MyViewPager;
import com.player.YunPlayer;

import tools.MyLog;
import tools.User;

public class AnswerFragment extends Fragment  {

	public LayoutInflater inflater;
	Context context;
	User user;
	String uid;
	AnswerAdapter adapter;
	String url = "";
	MyListView listview;
	int pageSize = 10;
	String type = "0";
	/**
	 * Static and shared by every instance; the hosting screen assigns it before this fragment's
	 * view is built.
	 */
	public static MyViewPager viewPager;
	SwipeRefreshLayout refresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment, container, false);

		this.context = getContext();
		user = new User(context);
		this.uid = user.getUID2();
		listview = (MyListView) view.findViewById(R.id.listview);

		adapter = new AnswerAdapter(context);

		adapter.setListView(listview);
		adapter.setMyListView(listview);
		adapter.setMyViewPager(viewPager);
		refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Stops any playing audio before the rows are reloaded.
				StopVoice();
				listview.ReLoad();
			}
		});
		initURL();
		return view;
	}
	
	@Override
    public void onResume() {
    	listview.setScroll(true);
	    viewPager.setScroll(true);
    	super.onResume();
    }
	
	/**
	 * Needs onCreateView to have run, since it clears the list first. Null, "null" and "" all mean
	 * type "0".
	 */
	public void setType(String type) {
		listview.Clear();
		this.type = type;
		if(type==null)
			this.type = "0";
		if(this.type.equals("null"))
			this.type = "0";
		if(this.type.equals(""))
			this.type = "0";
		this.initURL();
	}


	public void initURL() {
		// "my" is replaced in place by the user's uid, so later initURL calls keep that uid.
		if (type.equals("my"))
			type = uid;
		url = getString(R.string.server) + "talk/answer.join.jsp?uid=" + type;
		url += "&myuid=" + user.getUID2();
		url += "&sid=" + user.getSID2();
		
		listview.setData(adapter, url, pageSize);
		
		MyLog.show(url);
	}

	@Override
	public void onStart() {
		listview.setScroll(true);
		YunPlayer.getInstance(context).myListView = this.listview;
		YunPlayer.getInstance(context).adapter = this.adapter;
		super.onStart();
	}

	/**
	 * Compares the top task's activity class name with the host's simple class name, and returns
	 * false if the lookup fails.
	 */
	private boolean isTopActivity() 
	{
		boolean isTopActivity = false;
		try 
		{
			String packageName = "";
			ActivityManager activityManager = (ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE);
			packageName = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
			isTopActivity = packageName.contains(context.getClass().getSimpleName());
		} 
		catch (Exception e) {}
		return isTopActivity;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (!isTopActivity())
			StopVoice();
	
	}
	
	public void StopVoice() {
		YunPlayer.getInstance(context).Stop();
	}
	
	public void Refresh() 
	{
		if(listview != null)
			listview.ReLoad();
	}

}
