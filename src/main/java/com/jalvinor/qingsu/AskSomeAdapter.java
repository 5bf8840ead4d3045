/*
 * Binds list rows, each a JSON object with uid, nick, head and an optional check flag, held in the
 * adapter's inherited array. Tapping the check icon flips that flag on the row object and redraws
 * the list, so the icon state survives view recycling. Tapping the avatar or nick opens that
 * user's profile. getData then collects the ticked rows.
 */
package com.jalvinor.qingsu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.list.MyAdapter;
import com.my.RoundImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;

public class AskSomeAdapter extends MyAdapter {
	@SuppressLint("ResourceAsColor")
	public AskSomeAdapter(Context context) {
		this.context = context;
		user = new User(context);
		inflater = LayoutInflater.from(context);
		yellow = context.getResources().getColor(R.color.yellow);
		grey = context.getResources().getColor(R.color.grey);
	}
	int yellow = 0;
	int grey = 0;
	public Context context;
	User user;
	public LayoutInflater inflater;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cache cache = null;
		String uid = "";
		String avatar = "";
		String nick = "";
		boolean check = false;
		try {
			JSONObject obj = array.get(position);
			uid = obj.getString("uid");
			nick = obj.getString("nick");
			// A fixed query is appended to the avatar address; for head "a.png" Glide loads
			// "a.png?t=1".
			avatar = obj.getString("head") + "?t=1";
			if( obj.has("check") ) {
				check = obj.getBoolean("check");
			}
		} catch (JSONException e) {
		}
		if( convertView == null ) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.ask_some_item, parent, false);
			cache.head = convertView.findViewById(R.id.head);
			cache.nick = convertView.findViewById(R.id.nick);
			cache.check = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(cache);
		}else {
			cache = (Cache)convertView.getTag();
		}
		cache.nick.setText(nick);
		Glide.with(context).load(avatar).placeholder(R.drawable.empty_circle).into(cache.head);
		// The row position is stored on the icon so check_click can find its backing object after
		// recycling.
		cache.check.setTag(position);
		cache.check.setOnClickListener(check_click);
		// The uid travels in the content description, which user_click reads to open the profile.
		cache.head.setContentDescription(uid);
		cache.head.setOnClickListener(user_click);
		cache.nick.setContentDescription(uid);
		cache.nick.setOnClickListener(user_click);
		if( check ) {
			cache.check.setImageResource(R.drawable.msg_check_true);
		}else {
			cache.check.setImageResource(R.drawable.msg_check_false);
		}
		return convertView;
	}
	private final class Cache {
		public RoundImageView head;
		public TextView nick;
		public ImageView check;
	}
	private View.OnClickListener user_click = new View.OnClickListener() {
		public void onClick(View view) {
			String uid = (String) view.getContentDescription();
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
	/**
	 * A missing check key counts as false, so the first tap sets it true. notifyDataSetChanged
	 * redraws the rows so the icon matches the new value.
	 */
	private View.OnClickListener check_click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int position = (int)view.getTag();
			JSONObject obj = array.get(position);
			try {
				boolean check = false;
				if( obj.has("check") ) {
					check = obj.getBoolean("check");
				}
				obj.put("check", !check);
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				MyToast.show(context, e.toString());
			}
			
		}
	};
	/**
	 * Builds a new array of {nick, uid} for ticked rows, in list order. Rows missing uid or nick
	 * are skipped. For example, rows A (check true) and B (no check) give [{"nick":"A","uid":…}].
	 */
	public String getData() {
		JSONArray array = new JSONArray();
		for(int i=0; i<this.array.size(); i++) {
			try {
				JSONObject obj = this.array.get(i);
				String uid = obj.getString("uid");
				String nick = obj.getString("nick");
				boolean check = false;
				if( obj.has("check") ) {
					check = obj.getBoolean("check");
				}
				if( check ) {
					JSONObject item = new JSONObject();
					item.put("nick", nick);
					item.put("uid", uid);
					array.put(item);
				}
			} catch (JSONException e) {
			}
		}
		return array.toString();
	}
}
