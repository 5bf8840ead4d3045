/*
 * Shows users as rows with a round avatar, nickname and time, and opens that user's profile screen
 * when a row is clicked.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.list.MyAdapter;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorAdapter extends MyAdapter {
	public Context context;
	public LayoutInflater inflater;

	public VisitorAdapter(Context c) {
		context = c;
		inflater = LayoutInflater.from(context); 
	}
	/**
	 * Opens UserActivity with the row's uid; if the uid is missing nothing opens, because any
	 * exception is ignored. The context must be an Activity for the transition call.
	 */
	public void Click(int position) {
		 try {
			String uid=array.get(position).getString("uid");
			Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		} catch (Exception e) {}
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		String head = "", nick = "", time = "";
		Cache cache = null;
		try {
			JSONObject json = array.get(position);
			// The uid value is not kept, but the read still throws when it is missing. That skips
			// head, nick and time, so the row shows blanks.
			json.getString("uid");
			head = json.getString("head");
			nick = json.getString("nick");
			time = json.getString("time");
		} catch (JSONException e) {
		}
		if (view == null) {
			view = inflater.inflate(R.layout.visitor_item, parent, false);
			cache = new Cache();
			cache.head = (RoundImageView) view.findViewById(R.id.head);

			cache.nick = (TextView) view.findViewById(R.id.nick);
			cache.time = (TextView) view.findViewById(R.id.time);
			view.setTag(cache);
		} else {
			cache = (Cache) view.getTag();
		}

		// Glide loads the avatar into the reused image view and shows empty_circle while it loads,
		// so a recycled row does not keep showing the previous user's image.
		Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
		cache.nick.setText(nick);
		cache.time.setText(time);
		return view;
	}
	private final class Cache {
		public RoundImageView head;
		public TextView nick;
		public TextView time;
	}
}
