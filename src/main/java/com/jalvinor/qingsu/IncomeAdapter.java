/*
 * Renders one row of an income list from the JSON objects held in the inherited array. Each row
 * shows name and remark as HTML with clickable links, a balance, a signed amount coloured by its
 * sign, and a time. Row views are reused through a tag that keeps their TextViews.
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

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class IncomeAdapter extends MyAdapter {
	public LayoutInflater inflater;
	public Context context;
	User user;
	
	public IncomeAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		user = new User(context);
	}
	
	public View getView(int position, View view, ViewGroup parent) {
		String name = "";
		String remark = "";
		String sum = "";
		String num = "";
		String time = "";
		try {
			// array comes from MyAdapter; getString throws on the first missing field, so that
			// field and every later one keep their empty default.
			JSONObject jObj = array.get(position);
			name = jObj.getString("name");
			remark = jObj.getString("remark");
			sum = jObj.getString("sum");
			num = jObj.getString("num");
			time = jObj.getString("time");
		} catch (JSONException e) {
			// 缺失的字段保持为空
		}
		// 判断现在是不是已经缓存有用户布局
		Cache cache;
		if (view == null) {// 如果没有缓存，就创建新的缓存，并给定义一个标签
			// Inflating with the parent but attachToRoot false leaves adding the row to the list.
			view = inflater.inflate(R.layout.income_item, parent, false);
			cache = new Cache();
			cache.name = (TextView) view.findViewById(R.id.name);
			cache.remark = (TextView) view.findViewById(R.id.remark);
			cache.sum = (TextView) view.findViewById(R.id.sum);
			cache.num = (TextView) view.findViewById(R.id.num);
			cache.time = (TextView) view.findViewById(R.id.time);
			view.setTag(cache);
		} else {
			cache = (Cache) view.getTag();// 取出缓存的标签
		}
		cache.name.setText(user.readHTML(name));
		cache.name.setMovementMethod(LinkMovementMethod.getInstance());
		// LinkMovementMethod makes the text focusable, and turning focus off again lets taps on
		// the row reach the list.
		cache.name.setFocusable(false);
		cache.remark.setText(user.readHTML(remark));
		cache.remark.setMovementMethod(LinkMovementMethod.getInstance());
		cache.remark.setFocusable(false);

		cache.sum.setText("余额:"+sum);
		
		double n = 0;
		// An empty or non-numeric num counts as 0, so for example "abc" is shown unchanged in the
		// non-positive colour.
		if(num!=null && num.length()>0) {
			try {
				n = Double.parseDouble(num);
			} catch (NumberFormatException e) {
				n = 0;
			}
		}
		// Only positive amounts get a plus sign: "12.5" shows as "+12.5", while "-3" and "0" stay
		// as they are.
		if(n>0){
			num = "+"+num;
			cache.num.setTextColor(Color.parseColor("#53A000"));
		}else{
			cache.num.setTextColor(Color.parseColor("#F37800"));
		}
		cache.num.setText(num);
		cache.time.setText(time);
		
		return view;
	}

	private final class Cache {// 项目缓存，用来提高安卓的运行效率的
		public TextView name;
		public TextView remark;
		public TextView sum;
		public TextView num;
		public TextView time;
	}

}
