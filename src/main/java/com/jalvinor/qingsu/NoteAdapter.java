/*
 * Renders note rows held in the inherited array of JSON objects. A tap opens UserActivity for the
 * row's uid. A long press shows a one-item dialog whose delete choice removes the row locally and
 * then sends the delete to the server on a background thread. getView URL-decodes each note's
 * content before showing it.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.list.MyAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class NoteAdapter extends MyAdapter{	
	int yellow = 0, grey = 0;
	public Context context;
	User user;
	public LayoutInflater inflater;
	String uid, uid2, time;


	public NoteAdapter(Context context) {
		this.context = context;
		user = new User(context);
		inflater = LayoutInflater.from(context);

		yellow = context.getResources().getColor(R.color.yellow);
		grey = context.getResources().getColor(R.color.grey);
	}

	/**
	 * A bad position or missing "uid" lands in the empty catch, so nothing is launched.
	 */
	public void Click(int position){
		String uid = "";
		try {
			JSONObject jsonObject = array.get(position);
			uid = jsonObject.getString("uid");

			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public void LongClick(final int position) {

		final ListDialog dialog = new ListDialog(context);
		// Shown before listener and items are set; Select dismisses the dialog before acting.
		dialog.show();
		dialog.listener = new ListDialog.ListDialogListener() {

			@Override
			public void Select(String id, String value) {
				dialog.dismiss();
				if(id.equals("delete")){
					Del(position);
				}

			}
		};
		dialog.setTitle("none");

		JSONArray jsonArray = new JSONArray();

		try {
			// org.json's parser accepts the single-quoted keys and values here.
			jsonArray = new JSONArray("[{'id':'delete','value':'删除该记录'}]");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		dialog.SetJSON(jsonArray);
	}

	public void Del(int position) {
		// uid2 and time are read before the row is removed, because removal shifts later
		// positions.
		try {
			uid = user.getUID2();
			JSONObject jsonObject = array.get(position);
			uid2 = jsonObject.getString("uid");
			time = jsonObject.getString("t");

			array.remove(position);
			// The row disappears at once; the server's reply is never read.
			notifyDataSetChanged();

			Log.e("--", "--del");

			new Thread() {
				@Override
				public void run() {
					// uid, uid2 and time are fields read by the thread; for uid 5, uid2 9, t 100
					// the query is "?uid=5&uid2=9&time=100".
					String url = context.getString(R.string.server) + "user/note.del.jsp?uid=" + uid + "&uid2=" + uid2 + "&time=" + time;
					user.Log(url);
					myURL.get(url);

				}
			}.start();
		} catch (JSONException e) {
			Log.e("--", e.toString());
		} catch (Exception e) {
			Log.e("--", e.toString());
		}
	}



	private View.OnClickListener user_click = new View.OnClickListener() {
		public void onClick(View v) {
			// The target uid is carried in the view's content description.
			String uid = (String) v.getContentDescription();
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String time = "";
		String uid = "";
		String content = "";
		
		
		try {
			JSONObject o = array.get(position);
			uid = o.getString("uid");
			// Rows show the "time" key, while Del sends the "t" key.
			time = o.getString("time");
			content = o.getString("content");
			// Decoding turns "a%20b" into "a b", and a "+" also becomes a space.
			content = URLDecoder.decode(content, "UTF-8");
		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {}
		

		
		Cache cache = null;
		// New views get a Cache holder in their tag; recycled views reuse it instead of calling
		// findViewById again.
		if (convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.note_item, parent, false);

			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(cache);
		} else {
			cache = (Cache) convertView.getTag();
		}
		
		cache.time.setText(time);
		cache.content.setText(content);
		return convertView;
	}

	private final class Cache {
		public TextView content;
		public TextView time;
	}

}
