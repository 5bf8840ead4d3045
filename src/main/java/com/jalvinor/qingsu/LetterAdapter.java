package com.jalvinor.qingsu;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralvatia.VoicePlayer;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

import tools.User;

public class LetterAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	User user;
	ArrayList array = new ArrayList();
	int cur = -1;
	String playing = "";

	public LetterAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		user = new User(context);
	}

	public void setArray(ArrayList array) {
		this.array = array;
	}

	public void setCur(int cur) {
		this.cur = cur;
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Cache cache;
		if (view == null) {
			view = inflater.inflate(R.layout.letter_item, parent, false);
			cache = new Cache();
			cache.time = (TextView) view.findViewById(R.id.time);
			cache.row = (LinearLayout) view.findViewById(R.id.row);
			cache.head_in = (ImageView) view.findViewById(R.id.head_in);
			cache.head_out = (ImageView) view.findViewById(R.id.head_out);
			cache.content = (TextView) view.findViewById(R.id.content);
			cache.state = (TextView) view.findViewById(R.id.state);
			view.setTag(cache);
		} else {
			cache = (Cache) view.getTag();
		}
		JSONObject json = (JSONObject) array.get(position);
		String uid = json.optString("uid");
		String head = json.optString("head");
		String time = json.optString("time");
		String content = json.optString("content");
		try {
			content = URLDecoder.decode(content, "UTF-8");
		} catch (Exception e) {
		}

		boolean out = uid.equals(user.getUID2());
		cache.row.setGravity(out ? Gravity.RIGHT : Gravity.LEFT);
		ImageView headView = out ? cache.head_out : cache.head_in;
		cache.head_out.setVisibility(out ? View.VISIBLE : View.GONE);
		cache.head_in.setVisibility(out ? View.GONE : View.VISIBLE);
		if (!head.equals("") && !head.equals("null")) {
			Glide.with(context).load(head).into(headView);
		} else {
			Glide.with(context).load((String) null).placeholder(R.drawable.ic_launcher).into(headView);
		}

		cache.time.setVisibility(time.equals("") || time.equals("null") ? View.GONE : View.VISIBLE);
		cache.time.setText(time);

		cache.state.setVisibility(position == cur ? View.VISIBLE : View.GONE);
		cache.state.setText("发送中…");

		String voiceUrl = "";
		String second = "";
		if (content.startsWith("{")) {
			try {
				JSONObject voice = new JSONObject(content);
				voiceUrl = voice.getString("url");
				second = voice.getString("second");
			} catch (Exception e) {
			}
		}
		if (!second.equals("")) {
			final String url = voiceUrl;
			final String id = String.valueOf(position);
			cache.content.setText((id.equals(playing) ? "■ " : "▶ ") + second + "″ 语音");
			cache.content.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (url.equals("null") || url.equals("")) {
						return;
					}
					VoicePlayer.getInstance(context).click(url, id, voiceListener);
				}
			});
		} else {
			cache.content.setText(user.readHTML(content));
			cache.content.setOnClickListener(null);
		}
		return view;
	}

	VoicePlayer.Listener voiceListener = new VoicePlayer.Listener() {
		public void start(String id) {
			playing = id;
			notifyDataSetChanged();
		}

		public void stop(String id) {
			if (playing.equals(id)) {
				playing = "";
			}
			notifyDataSetChanged();
		}
	};

	static class Cache {
		TextView time;
		LinearLayout row;
		ImageView head_in;
		ImageView head_out;
		TextView content;
		TextView state;
	}
}
