/*
 * Binds score rows that show a number, score, time and an HTML remark with clickable links,
 * reusing row views through a Cache holder kept in the view tag.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class ScoreAdapter extends MyAdapter {

	public LayoutInflater inflater;
	public Context context;
	User user;

	public ScoreAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		user = new User(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		Cache cache;
		// Keys are read in the order num, score, time, remark. A missing key stops reading, so
		// that field and every later one stay empty.
		String num = "", score = "", remark = "", time = "";

		// 取JSON对像
		JSONObject json;
		try {
			json = array.get(position);
			num = json.getString("num");
			score = json.getString("score");
			time = json.getString("time");
			remark = json.getString("remark");
		} catch (JSONException e) {
		}

		if (v == null) {
			v = inflater.inflate(R.layout.score_item, parent, false);

			cache = new Cache();
			cache.num = (TextView) v.findViewById(R.id.num);
			cache.score = (TextView) v.findViewById(R.id.score);
			cache.remark = (TextView) v.findViewById(R.id.remark);
			cache.time = (TextView) v.findViewById(R.id.time);
			v.setTag(cache);
		} else {
			cache = (Cache) v.getTag();
		}

		cache.remark.setText(user.readHTML(remark));
		cache.remark.setMovementMethod(LinkMovementMethod.getInstance());
		// setMovementMethod makes the TextView focusable, so focus is turned off after that call;
		// in the other order the call would switch it back on.
		cache.remark.setFocusable(false);
		cache.score.setText(score);
		cache.num.setText(num);
		cache.time.setText(time);
		return v;
	}

	private final class Cache {
		public TextView num;
		public TextView time;
		public TextView score;
		public TextView remark;
	}

}
