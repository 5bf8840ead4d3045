/*
 * Binds user rows from the inherited array into items with avatar, nickname, address and an age
 * badge whose background follows gender. The base adapter's Click and LongClick hooks pass in a
 * row position. A tap opens the profile screen for that row's uid. A long press shows a one-item
 * dialog whose delete choice removes the row locally, then tells the server on a background
 * thread.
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
import com.dialog.ListDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class LikerAdapter extends MyAdapter {
	public Context context;
	public LayoutInflater inflater;
	User user;

	public LikerAdapter(Context context) {
		this.context = context;
		user = new User(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void LongClick(final int position) {
		showList(position);
	}

	/**
	 * Any failure reading the row is swallowed, so no screen opens.
	 */
	@Override
	public void Click(final int position) {
		try {
			JSONObject obj = array.get(position);
			String uid = obj.getString("uid");
			SeeUser(uid);
		} catch (Exception e) {
		}
	}

	/**
	 * The listener is attached after show. The dialog reports the id of the chosen entry, and only
	 * "delete" acts.
	 */
	public void showList(final int position) {
		final ListDialog dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle("none");

		dlg.listener = new ListDialog.ListDialogListener() {

			@Override
			public void Select(String id, String value) {
				dlg.dismiss();
				if (id.equals("delete")) {
					Del(position);
				}
			}
		};
		JSONArray list = new JSONArray();
		try {
			list = new JSONArray("[{'id':'delete','value':'删除'}]");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dlg.SetJSON(list);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Cache cache;
		String uid = "", head = "", nick = "", age = "", gender = "", address = "";

		try {
			JSONObject obj = array.get(position);
			uid = obj.getString("uid");
			head = obj.getString("head");
			nick = obj.getString("nick");
			age = obj.getString("age");
			gender = obj.getString("gender");
			address = obj.getString("address");
		} catch (JSONException e) {
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.liker_item, parent, false);
			cache = new Cache();

			cache.head = (RoundImageView) convertView.findViewById(R.id.head);
			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.age = (TextView) convertView.findViewById(R.id.age);
			cache.address = (TextView) convertView.findViewById(R.id.address);

			convertView.setTag(cache);
		} else {
			cache = (Cache) convertView.getTag();
		}

		Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
		cache.nick.setText(nick);
		cache.address.setText(address);
		// Padding is saved before setBackgroundResource and restored after it, because a new
		// background drawable can replace the view's padding with its own.
		int dl = cache.age.getPaddingBottom();
		int dt = cache.age.getPaddingTop();
		int dr = cache.age.getPaddingRight();
		int dx = cache.age.getPaddingLeft();
		// Only the exact text "boy" picks the boy background. Anything else gets the girl one,
		// including an empty value after a parse failure.
		if (gender.equals("boy")) {
			cache.age.setBackgroundResource(R.drawable.gender_boy);
		} else {
			cache.age.setBackgroundResource(R.drawable.gender_girl);
		}
		cache.age.setPadding(dx, dt, dr, dl);
		cache.age.setText(age);

		return convertView;
	}

	private final class Cache {
		public RoundImageView head;
		public TextView nick;
		public TextView address;
		public TextView age;
	}

	public void Del(int position) {
		// The entry removed is the one at position, the same index that Click reads.
		int index = position;
		// If the row lacks a uid, the row is still removed and the request goes out with an empty
		// uid2.
		String uid2 = "";
		try {
			uid2 = array.get(index).getString("uid");
		} catch (JSONException e) {
		}
		array.remove(index);
		this.notifyDataSetChanged();
		// The URL is built on the calling thread, and the worker thread discards the reply.
		final String uid = user.getUID();
		final String url = context.getString(R.string.server) + "home/liker.del.jsp?uid=" + uid + "&uid2=" + uid2;
		new Thread() {
			public void run() {
				myURL.get(url);
			};
		}.start();
	}

	/**
	 * The Context must be an Activity for the transition cast that follows the start of the
	 * profile screen.
	 */
	public void SeeUser(String uid) {
		Intent mIntent = new Intent(context, UserActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("uid", uid);
		mIntent.putExtras(mBundle);
		context.startActivity(mIntent);
		((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
}
