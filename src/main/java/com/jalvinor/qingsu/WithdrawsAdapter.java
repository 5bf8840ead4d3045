package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawsAdapter extends MyAdapter {
	public LayoutInflater inflater;
	public Context context;

	public WithdrawsAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public View getView(int position, View view, ViewGroup parent) {
		String num = "";
		String account = "";
		String state = "";
		String time = "";
		try {
			JSONObject jObj = array.get(position);
			num = jObj.getString("num");
			account = jObj.getString("account");
			state = jObj.getString("state");
			time = jObj.getString("time");
		} catch (JSONException e) {
		}
		Cache cache;
		if (view == null) {
			view = inflater.inflate(R.layout.withdraws_item, parent, false);
			cache = new Cache();
			cache.num = (TextView) view.findViewById(R.id.num);
			cache.account = (TextView) view.findViewById(R.id.account);
			cache.state = (TextView) view.findViewById(R.id.state);
			cache.time = (TextView) view.findViewById(R.id.time);
			view.setTag(cache);
		} else {
			cache = (Cache) view.getTag();
		}
		cache.num.setText("提现 " + num + "元");
		cache.account.setText(account);
		cache.state.setText(state);
		cache.time.setText(time);
		return view;
	}

	private final class Cache {
		public TextView num;
		public TextView account;
		public TextView state;
		public TextView time;
	}
}
