/*
 * Renders record rows showing a name, remark, contribution total, signed change value and time,
 * each read from a JSON entry in the inherited array.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;
import com.ralvatia.SpanStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class ValueAdapter extends MyAdapter {
	public LayoutInflater inflater;
	public Context context;
	User user;
	public ValueAdapter(Context c) {
		context = c;
		user=new User(context);
		inflater = LayoutInflater.from(context);
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		String name = "",remark="",sum="",num="",time="";
		Cache cache = null;
		if (view == null) {
			view = inflater.inflate(R.layout.record_item, parent, false);
			cache = new Cache();
			cache.name = (TextView) view.findViewById(R.id.home_record_name);
			cache.remark = (TextView) view.findViewById(R.id.home_record_remark);
			cache.sum = (TextView) view.findViewById(R.id.home_record_sum);
			cache.num = (TextView) view.findViewById(R.id.home_record_num);
			cache.time = (TextView) view.findViewById(R.id.home_record_time);
			view.setTag(cache);
		} else {
			cache = (Cache) view.getTag();
		}
		// A missing key is ignored, and the fields read after it stay empty strings.
		try {
			JSONObject json = array.get(position);
			name = json.getString("name"); 
			remark = json.getString("remark");
			sum = json.getString("sum");
			num = json.getString("num");
			time = json.getString("time");
		} catch (JSONException e) {
		} 

		cache.name.setText(user.readHTML(name));
		// The text from SpanStringUtils replaces the readHTML result set just above, and
		// LinkMovementMethod lets links in it respond to taps.
		cache.name.setText(SpanStringUtils.getContent(context,cache.name,name));
		cache.name.setMovementMethod(LinkMovementMethod.getInstance());
		// setMovementMethod makes the TextView focusable, so focus is turned off again to keep it
		// from taking focus inside the list row.
		cache.name.setFocusable(false);

		cache.remark.setText(remark);
		cache.sum.setText("贡献值:"+sum);

		double d = 0;
		// Positive values get a "+" and green; zero, negative and unparseable values (counted as
		// 0) stay unsigned in orange. So "5" shows "+5", and "-3" or "abc" show as they are. Both
		// branches set the color because a recycled row keeps its previous one.
		try { d = Double.parseDouble(num.trim()); } catch (NumberFormatException e) { d = 0; }
		String k=""; if(d>0){k="+";cache.num.setTextColor(Color.parseColor("#53A000"));}
		else{k="";cache.num.setTextColor(Color.parseColor("#F37800"));}
		num=k+num;
		cache.num.setText(num);
		cache.time.setText(time);
	 
		return view;
	}
	

	class Cache {
		public TextView name;
		public TextView remark;
		public TextView sum;
		public TextView num;
		public TextView time; 
	}
}
