/*
 * Binds call-record JSON rows to calls_item views and handles taps on rows. A tap opens
 * UserActivity for that row's uid. A long press offers one delete option, which removes the row
 * locally and then sends the delete request on a background thread. getView reads each field with
 * empty-string defaults, reuses views through a Cache held in the view tag, and uses the row's
 * style value to pick the direction icon and the result text colour.
 */
package com.jalvinor.qingsu;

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
import com.dialog.ListDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class CallsAdapter extends MyAdapter {

	public Context context;
	public LayoutInflater inflater;
	User user;

	/**
	 * The two colours are looked up once here and reused for every row in getView.
	 */
	public CallsAdapter(Context c) {
		context = c;
		user = new User(c);
		inflater = LayoutInflater.from(context);
		yellow = c.getResources().getColor(R.color.yellow);
		grey = c.getResources().getColor(R.color.grey);
	}// end Adapter

	/**
	 * id is the list position; any failure, such as a missing uid, is swallowed and nothing opens.
	 */
	public void Click(int id) {
		String uid = "";
		try {
			JSONObject obj = array.get(id);
			uid = obj.getString("uid");
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
		} catch (Exception e) {
		}
	}

	/**
	 * position is captured so that the delete acts on the row that was long-pressed.
	 */
	public void LongClick(final int position) {
		final ListDialog dialog = new ListDialog(context);
		dialog.show();
		// 監聽選擇結果
		dialog.listener = new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String name) {
				dialog.dismiss();
				if (id.equals("delete"))
					Del(position);
			}
		};
		dialog.setTitle("none");
		JSONArray arr = new JSONArray();
		try {
			// A one-item menu; only the id "delete" leads to Del.
			arr = new JSONArray("[{'id':'delete','value':'删除该记录'}]");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		dialog.SetJSON(arr);
	}// end LongClick

	/**
	 * The row is removed and the list redrawn before the server call, and the reply is ignored, so
	 * the list never reflects a failed delete. If the position is out of range or uid or t is
	 * missing, the exception is swallowed before anything is removed.
	 */
	public void Del(int position) {
		try {
			String sid = user.getSID();
			JSONObject obj = array.get(position);
			final String uid2 = obj.getString("uid");
			// The record's t value is sent as time; it is separate from the display field time
			// used in getView.
			final String time = obj.getString("t");
			array.remove(position);
			notifyDataSetChanged();
			new Thread() {
				@Override
				public void run() {
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("sid", sid);
					paramMap.put("uid2", uid2);
					paramMap.put("time", time);

					String del_url = context.getString(R.string.server) + "home/calls.del.jsp";
	
					// The values are sent as query parameters of a GET request.
					del_url += "?sid=" + sid + "&uid2=" + uid2 + "&time=" + time;
					myURL.get(del_url);
					user.Log(del_url);
				}
			}.start();
		} catch (Exception e) {
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cache cache = null;
		JSONObject obj = null;
		String uid = "", gender = "", age = "", nick = "", address = "", head = "", res = "",
				time = "", style = "", total_num = "", total_text = "";
		try {
			obj = array.get(position);
			uid = obj.getString("uid");
			gender = obj.getString("gender");
			age = obj.getString("age");
			nick = obj.getString("nick");
			head = obj.getString("head") + "?t=1";
			time = obj.getString("time");
			address = obj.getString("address");
			res = obj.getString("chat_res");
			style = obj.getString("style");
			total_num = obj.getString("total_num");
			total_text = obj.getString("total_text");

		} catch (JSONException e) {
		}

		// Child views are looked up once per inflated row and kept in the tag; recycled rows reuse
		// that Cache.
		if (convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.calls_item, parent, false);
			cache.head = convertView.findViewById(R.id.head);
			cache.nick = convertView.findViewById(R.id.nick);
			cache.age = convertView.findViewById(R.id.age);
			cache.address = convertView.findViewById(R.id.address);
			cache.res = convertView.findViewById(R.id.res);
			cache.time = convertView.findViewById(R.id.time);
			cache.style = convertView.findViewById(R.id.style);
			cache.total_num = convertView.findViewById(R.id.total_num);
			cache.total_text = convertView.findViewById(R.id.total_text);

			convertView.setTag(cache);
		} else {
			cache = (Cache) convertView.getTag();
		}
		// total_num is hidden when it is empty, which also happens when parsing stopped before it.
		if (total_num.equals("")) {
			cache.total_num.setVisibility(View.GONE);
		} else {
			cache.total_num.setVisibility(View.VISIBLE);
			cache.total_num.setText(total_num);
		}
		cache.total_text.setText(total_text);
		cache.nick.setText(nick);
		cache.time.setText(time);
		cache.address.setText(address);
		cache.res.setText(res);

		// Each known style value sets its own icon; any other value leaves the icon the recycled
		// view already had.
		if (style.equals("called0")) {
			cache.style.setImageResource(R.drawable.called0);
		}
		if (style.equals("called1")) {
			cache.style.setImageResource(R.drawable.called1);
		}
		if (style.equals("caller0")) {
			cache.style.setImageResource(R.drawable.caller0);
		}
		if (style.equals("caller1")) {
			cache.style.setImageResource(R.drawable.caller1);
		}

		// Only chatting colours the result text yellow; every other style sets grey, which also
		// clears a yellow left on a recycled view.
		if (style.equals("chatting")) {
			cache.style.setImageResource(R.drawable.call_chatting);
			cache.res.setTextColor(yellow);
		} else {
			cache.res.setTextColor(grey);
		}
		// Glide shows the empty circle until the avatar has loaded.
		Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
		return convertView;
	}// end getview

	/**
	 * Set in the constructor before any row is bound.
	 */
	int yellow = 0, grey = 0;

	/**
	 * Holds one row's child views so that reused rows skip findViewById.
	 */
	private final class Cache {
		public RoundImageView head;
		public TextView nick, age, address, time, res, total_num, total_text;
		public ImageView style;
	}

	private View.OnClickListener user_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) v.getContentDescription();
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", tag);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
		}
	};
}
