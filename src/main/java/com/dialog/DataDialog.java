/*
 * Shows a dialog with a title and a pull-to-refresh list whose rows come from the server. The data
 * string is appended to the server base URL and handed, with a TalkPraiseAdapter, to MyListView. A
 * swipe asks that list to reload. Tapping the backdrop or the close button plays the closing
 * animation before the dialog dismisses.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.TalkPraiseAdapter;

import tools.User;

public class DataDialog extends SafeDialog implements View.OnClickListener {
	Context context = null;
	TalkPraiseAdapter adapter;
	RelativeLayout root;
	ImageView close;
	LinearLayout list;
	TextView c_title;
	MyListView listview;
	SwipeRefreshLayout refresh;
	
	/**
	 * title becomes the heading; data is a path relative to the server string resource, so
	 * "list.jsp?page=1" is loaded as server + "list.jsp?page=1".
	 */
	public DataDialog(Context context,String title,String data) {
		super(context, R.style.Dialog);
		this.context = context;
		user=new User(context);
		uid=user.getUID2();
		this.title = title;
		this.data = data;
	}

	User user;
	String title="";
	String data="";
	String uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_data);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		list = findViewById(R.id.list);
		// Starts the opening animation as soon as the panel is found, before the list is wired up.
		open();


		String url = context.getString(R.string.server)+data;
		Log.e("11","111url----------------------"+url);
		root = findViewById(R.id.root);
		root.setOnClickListener(this);

		close = findViewById(R.id.close);
		c_title= findViewById(R.id.title);
		c_title.setText(title);
		close.setOnClickListener(this);

		listview = findViewById(R.id.listview);
		refresh = findViewById(R.id.refresh);
		// The list gets the refresh layout, and the adapter gets the list, before setData hands
		// the list the adapter and URL.
		listview.setRefresh(refresh);
		adapter = new TalkPraiseAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);

		// A swipe on the refresh layout triggers ReLoad on the list that was given that layout
		// above.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});
	}

	/**
	 * fillAfter keeps the panel at its end position after it slides in.
	 */
	public void open() {
		list.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.open_up);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationEnd(Animation arg0) {}
		});
		list.startAnimation(anim);
	}

	/**
	 * Dismissal waits for onAnimationEnd, so the closing animation is seen in full.
	 */
	public void close() {
		list.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.close_down);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}

			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationEnd(Animation arg0) {
				dismiss();
			}
		});
		list.startAnimation(anim);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Both the backdrop and the close button take the animated close path rather than
			// dismissing at once.
			case R.id.root:
				close();
				break;
			case R.id.close:
				close();
				break;
		}
	}
}
