/*
 * Overlay banner telling the user how many messages arrived: each show call increments a shared
 * count, replaces the previous banner and puts the count in its text. Tapping the banner resets
 * the count, scrolls the registered message list to its last item and removes the banner.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatia.MsgListView;
import com.jalvinor.qingsu.R;

public class MoreView {

	private static MoreView instance;
	Context context;

	/**
	 * Returns one shared instance but rebinds its context on each call, so the banner attaches to
	 * the latest caller's activity.
	 */
	public static MoreView getInstance(Context context) {
		if (instance == null) {
			synchronized (MoreView.class) {
				instance = new MoreView(context);
			}
		}
		instance.context = context;
		return instance;
	}

	public MoreView(Context context) {
		this.context = context;
	}

	/**
	 * Static, so the count and banner are shared across instances, and the count resets only on a
	 * tap.
	 */
	static int num;
	static View view;

	public void show() {
		num++;
		MoreView.this.close();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		((Activity) context).getWindow().addContentView(
				view = layoutInflater.inflate(R.layout.more_view, null, false),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText("查看" + num + "条消息");
		View div = view.findViewById(R.id.div);
		div.setClickable(true);
		div.setOnClickListener(click);
	}

	static MsgListView listview;

	public void setListview(MsgListView msglist) {
		listview = msglist;
	}

	public View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			num = 0;
			if (listview != null) {
				listview.selectLast();
			}
			MoreView.this.close();
		}
	};

	public void close() {
		try {
			if (view != null) {
				((ViewGroup) view.getParent()).removeView(view);
				view = null;
			}
		} catch (Exception e) {
		}
	}

}
