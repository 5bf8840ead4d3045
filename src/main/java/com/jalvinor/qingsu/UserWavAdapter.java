/*
 * Binds voice-message entries (JSON objects with id, time, text and an optional play flag) to list
 * rows that each hold a VoiceBar, and keeps every entry's play flag in step with its bar. When a
 * bar reports start or stop through voice_listener, setJsonByID writes the flag into the matching
 * entry and redraws the list. The next getView pass then starts or stops each visible bar from the
 * data, not from the recycled view. Starting a row also stops the separate user_voice bar given to
 * the constructor.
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

import com.list.MyAdapter;
import com.ralvatia.VoiceBar;
import com.ralvatia.VoicePlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;

public class UserWavAdapter extends MyAdapter {
	public LayoutInflater inflater;
	public Context context;
	public JSONArray jsons;
	public User user;
	public VoiceBar user_voice;
	VoiceBar voiceBar;
	String uid = "",sid="";
	public UserWavAdapter(Context c, VoiceBar voice_bar) {
		user_voice=voice_bar;
		inflater = LayoutInflater.from(c);
		context = c;
		user = new User(context);
		uid = user.getUID2();
		sid = user.getSID2();
	}
	/**
	 * Returns the body of the first [voice:...] tag, or an empty string when there is none; for
	 * example "hi [voice:a.mp3] there" gives "a.mp3". The body may not contain brackets.
	 */
	public String getVoice(String str) {
		Matcher matcher;
		Pattern p = Pattern.compile("\\[voice:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		matcher = p.matcher(str);
		if (matcher.find()) {
			String group = matcher.group();
			return group.replaceAll("\\[voice:|\\]", "");
		}
		return "";
	}
	/**
	 * Removes every [voice:...] and [img:...] tag from the text, so "a[img:x.png]b" becomes "ab".
	 */
	public String clearTag(String str) {
		Matcher matcher;
		Pattern p = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		matcher = p.matcher(str);
		str=str.replaceAll("\\[(voice|img):[^\\[\\]]+\\]", "");
		return str;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Cache cache = null;
		String id = "";//用户问答，id

		String time = "123", content = "";

		boolean voice_play = false;

		// Reading stops at the first missing key, and later fields keep their defaults: an entry
		// without time shows "123" and empty text.
		try {
			JSONObject json = array.get(position);
			id = json.getString("id");
			time = json.getString("time");
			content = json.getString("text");
			// setJsonByID stores play as the strings "true" or "false"; org.json's getBoolean
			// accepts those strings as well as real booleans.
			if (json.has("play")) {
				voice_play = json.getBoolean("play");
			}
		} catch (JSONException e) {
			Log.e("--", "error:" + e.toString());
		}
		// The Cache holder is built once per inflated row and fetched from the view tag on reuse,
		// so findViewById runs only for new rows.
		if (view == null) {
			cache = new Cache();
			view = inflater.inflate(R.layout.user_wav_item, parent, false);
   
			cache.title = (TextView) view.findViewById(R.id.title);
			cache.content = (TextView) view.findViewById(R.id.content);
			cache.time = (TextView) view.findViewById(R.id.time);
			cache.voice_bar=(VoiceBar)view.findViewById(R.id.voice_bar);
			view.setTag(cache);
		} else {
			cache = (Cache) view.getTag(); 
		}
		cache.time.setText(time);
		cache.content.setText(content);
		cache.voice_bar.setVisibility(View.GONE);
		// The bar carries its entry id and position, so listener callbacks can find the entry
		// again after the row is recycled.
		cache.voice_bar.setListener(voice_listener);
		cache.voice_bar.setContentDescription("" + position);
		cache.voice_bar.id = id;
		// Start and stop are both applied from data on every bind, so a recycled bar does not keep
		// the play state of the row it showed before.
		if (!voice_play)
			cache.voice_bar.stop();
		if (voice_play)
			cache.voice_bar.start();
		cache.voice_bar.setOnClickListener(voice_click);
		return view;
	}

	private final class Cache {
		public TextView title; 
		public TextView content;
		public TextView time;
		public VoiceBar voice_bar;
	}
	@Override
	public void Click(int position) {
		 
	}
	/**
	 * Clears the play flag on every entry and redraws, which makes getView call stop() on each
	 * visible bar; does nothing before data is loaded.
	 */
	public void StopAllVoice() {
		if(array==null)return ;
		try {
			for(int i=array.size()-1;i>=0;i--)array.get(i).put("play", "false");
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		notifyDataSetChanged();
	}
	// 语音事件
	private View.OnClickListener voice_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VoiceBar voice = (VoiceBar) v;
			// Keeps the last clicked bar in voiceBar before handing the click to the bar itself.
			voiceBar=voice;
			voice.click();
		}
	};
	/**
	 * Updates only the first match found while scanning from the end, then redraws the list even
	 * when no id matched.
	 */
	public void setJsonByID(String id, String tag, String value) {
		try {
			for(int i=array.size()-1;i>=0;i--){
				JSONObject json = array.get(i);
				if (json.getString("id").equals(id)) {
					json.put(tag, value);
					break;
				}
			}
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		notifyDataSetChanged();
	}
	/**
	 * Playback callbacks from each VoiceBar; an empty id means the bar has no entry and is
	 * ignored.
	 */
	public VoicePlayer.Listener voice_listener = new VoicePlayer.Listener() {

		@Override
		public void start(String id) {
			if(id.equals(""))return ;
			setJsonByID(id, "play", "true");
			// 停止用户语音
			if (user_voice != null) {
				user_voice.stop();
				VoicePlayer.getInstance(context).voice_stop();
			}

		}

		@Override
		public void stop(String id) {
			if(id.equals(""))return ;
			setJsonByID(id, "play", "false");
		}
	};
	// 点击进入讨论页
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String id = (String) v.getContentDescription();
			Intent intent = new Intent(context, TalkActivity.class);
			Bundle b = new Bundle();
			b.putString("talk_id", id);
			intent.putExtras(b);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
}
