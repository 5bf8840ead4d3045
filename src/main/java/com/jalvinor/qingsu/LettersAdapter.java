/*
 * Binds conversation rows, held as JSONObject entries in the inherited array, into list items with
 * avatar, nickname, decoded text, time, unread badge and a per-user state line. getView stores
 * each item's row position in its content description, and the click and long-click listeners read
 * that position back. A tap clears the row's unread count, lowers the new_letter cookie, posts a
 * read notice on a background thread and opens a screen for the row's uid. A long press offers
 * deletion, which drops the row locally before telling the server.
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
import com.ralvatia.MsgActivity;
import com.ralvatia.MsgTime;
import com.ralvatia.SpanStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class LettersAdapter extends MyAdapter {
	public Context context;
	public LayoutInflater inflater;
	public User user;
	String sid;

	public LettersAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		user = new User(context);
	}

	/**
	 * Fire-and-forget GET on a new thread whose response is ignored; the timestamp parameter makes
	 * each URL distinct. The click handler passes the row's uid2 as uid and the row's uid as uid2.
	 */
	public void LettersRead(final String uid, final String uid2) {
		new Thread() {
			public void run() {
				String url = context.getString(R.string.server)
						+ "msg/letters.read.jsp";
				url += "?uid=" + uid;
				url += "&uid2=" + uid2;
				url += "&t=" + System.currentTimeMillis();
				myURL.get(url);
				MyLog.show(url);
			}
		}.start();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The position comes from the content description set in getView. The Context must be
			// an Activity for the transition call; otherwise the cast fails after the new screen
			// has started, and the error is shown as a toast.
			int position = Integer.parseInt(v.getContentDescription().toString());
			try {
				String new_letter = user.getCookie("new_letter");
				if (new_letter == null)
					new_letter = "0";
				
				JSONObject obj = array.get(position);
				
				String uid = obj.getString("uid");
				String uid2 = obj.getString("uid2");
				String id = obj.getString("id");
				String num = obj.getString("num");
				String remark = obj.getString("remark");
				String item = obj.getString("item");
				
				if (num == null)
					num = "0";
				
				// Example: num "3" with a new_letter cookie of "5" sets num to "0" and the cookie
				// to "4". The cookie therefore drops by one per conversation, not by its unread
				// count, and a row already at "0" leaves both untouched.
				if (Integer.valueOf(num)>0){
					obj.put("num", "0");
					
					user.setCookie("new_letter", (Integer.valueOf(new_letter)-1)+"");
					
					notifyDataSetChanged();
				}
				
				LettersRead(uid2, uid);

				// A uid above 10 opens the chat screen, a uid of exactly "1" opens the news
				// screen, and uids 2 to 10 open nothing. A non-numeric uid throws and ends in the
				// toast.
				if (Integer.parseInt(uid)>10) {
					Intent mIntent = new Intent(context, MsgActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("uid", uid);
					mIntent.putExtras(mBundle);
					context.startActivity(mIntent);
				}else if (uid.equals("1")) {
					Intent mIntent = new Intent(context, TalkNewsActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("uid", uid);
					mIntent.putExtras(mBundle);
					context.startActivity(mIntent);
				}
				((Activity) context).overridePendingTransition(R.anim.activity_open_enter,
						R.anim.activity_open_exit);
			} catch (JSONException e) {
				MyToast.show(context, e.toString());
			} catch (Exception e) {
				MyToast.show(context, e.toString());
			}
		}
	};
	


	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			final int position = Integer.parseInt(v.getContentDescription()
					.toString());
			final ListDialog dlg = new ListDialog(context);
			dlg.show();
			dlg.listener = new ListDialog.ListDialogListener() {

				@Override
				public void Select(String id, String value) {
					dlg.dismiss();
					if (id.equals("delete")) {
						Del(position);
					}
				}
			};
			dlg.setTitle("none");
			JSONArray list = new JSONArray();
			try {
				list = new JSONArray("[{'id':'delete','value':'删除该聊天'}]");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dlg.SetJSON(list);

			return true;
		}
	};
	/**
	 * These fields are written by Del, and its request thread reads a copy taken at that call.
	 */
	String uid2 = "";
	String id;

	/**
	 * The sid is read on the calling thread. The row is removed and the list redrawn before the
	 * request starts, and the server reply is not checked.
	 */
	public void Del(int position) {
		final String sid = user.getSID();
		try {
			JSONObject obj = array.get(position);
			uid2 = obj.getString("uid");
			id = obj.getString("id");
		} catch (Exception e) {
		}
		final String delUid2 = uid2;
		final String delId = id;
		array.remove(position);
		this.notifyDataSetChanged();

		new Thread() {
			public void run() {
				String url = context.getString(R.string.server)
						+ "letter/letters.del.jsp";
				url += "?sid=" + sid;
				url += "&uid2=" + delUid2;
				url += "&id=" + delId;
				myURL.get(url);
			};
		}.start();
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5, truncated to 15, and at
	 * density 2 gives 20.5, truncated to 20.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache;
		String uid = "", head = "", nick = "", content = "", time = "", num = "", item = "", state = "";

		// A missing key stops parsing at that field, so every later field keeps its empty default.
		// The content is URL-decoded as UTF-8 before display.
		try {
			JSONObject obj = array.get(position);
			uid = obj.getString("uid");
			head = obj.getString("head");
			nick = obj.getString("nick");
			content = obj.getString("content");
			content = URLDecoder.decode(content,"UTF-8");
			time = obj.getString("time");
			num = obj.getString("num");
			String talk = obj.getString("talk");
			item = obj.getString("item");
			String remark = obj.getString("remark");

			if (obj.has("state"))
				state = obj.getString("state");
		} catch (JSONException | UnsupportedEncodingException e) {
		}

		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = inflater.inflate(R.layout.letters_item, parent, false);
			viewCache.head = (ImageView) convertView.findViewById(R.id.head);
			viewCache.nick = (TextView) convertView.findViewById(R.id.nick);
			viewCache.content = (TextView) convertView.findViewById(R.id.content);
			viewCache.time = (TextView) convertView.findViewById(R.id.time);
			viewCache.num = (TextView) convertView.findViewById(R.id.num);
			viewCache.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		viewCache.nick.setText(nick);
		
		// Rows whose item is "talk" get a fixed icon and label in place of the loaded avatar and
		// nickname.
		if (item.equals("talk")) {
			viewCache.head.setImageResource(R.drawable.head_talk);
			viewCache.nick.setText("问答互动");
		} else {
			Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(viewCache.head);
		}

		viewCache.time.setText(time);
		viewCache.content.setText(SpanStringUtils.getContent(context, viewCache.content, content));

		// Only the exact text "0" hides the badge, keeping its space in the layout. Any other
		// value is shown, including an empty one left by a parse failure.
		if (num.equals("0")) {
			viewCache.num.setVisibility(View.INVISIBLE);
		} else {
			viewCache.num.setText(num);
			viewCache.num.setVisibility(View.VISIBLE);
		}
		
		// The state text is looked up per uid at bind time, not read from the row's state key. An
		// empty result removes the view from the layout.
		String tStart=MsgTime.getInstance(context).getStateText(uid);
		if (tStart.equals("")){
			viewCache.state.setVisibility(View.GONE);
		}else{
			viewCache.state.setVisibility(View.VISIBLE);
			viewCache.state.setText(tStart);
		}

		// Recycled views get their position set again on every bind, so the listeners see the
		// current row.
		convertView.setContentDescription(position + "");
		convertView.setOnLongClickListener(longClickListener);
		convertView.setOnClickListener(onClickListener);

		return convertView;
	}

	private final class ViewCache {
		public TextView state;
		public ImageView head;
		public TextView nick;
		public TextView content;
		public TextView time;
		public TextView num;
	}

	public JSONArray jsons;
	
	/**
	 * Writes each row's current state text into its state key and redraws after every row. A
	 * JSONException stops the loop and is shown as a toast.
	 */
	public void setState(String uid_state){
		try {
			for (int i=0;i<array.size();i++){
				JSONObject obj=array.get(i);
				String uid=obj.getString("uid");
				String state=MsgTime.getInstance(context).getStateText(uid);
				obj.put("state", state);
				this.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
	}
}
