/*
 * Adapter for the ask list. It binds each JSON row to a recycled item view and keeps the row
 * position and ask id on the views, so click listeners can read back which row was touched.
 * Tapping a row opens AskActivity with that row's url, title and content. The pass and delete
 * buttons confirm through a dialog and then send a request whose reply is not read. AskDel and Act
 * change the row data locally and refresh the list.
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

import com.dialog.MsgDialog;
import com.list.MyAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class Ask2Adapter extends MyAdapter {
	
	public Context context;
	public LayoutInflater inflater;
	public JSONArray jsons;
	public User user;
	String uid="";
	String content,title,url,id;

	public Ask2Adapter(Context cxt) {
		this.inflater = LayoutInflater.from(cxt);
		context = cxt;
		this.user=new User(cxt);
		uid=user.getUID2();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Defaults stay empty, so a row with a missing key shows blank fields from that key on
		// instead of failing.
		String title = "";
		String content = "";
		String type = "";
		String labels = "";
		String id="";
		try {
			// Rows come from the inherited array, not from the jsons field.
			JSONObject json = array.get(position);
			id=json.getString("id");
			content = json.getString("content");
			// Content arrives URL-encoded and is decoded as UTF-8 before display.
			content = URLDecoder.decode(content, "UTF-8");
			title = json.getString("title");
			type = json.getString("type");
			labels = json.getString("labels");
		} catch (JSONException | UnsupportedEncodingException e) {}

		Cache cache = null;
		if (convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.ask2_item, parent,false);
			cache.title = (TextView) convertView.findViewById(R.id.title);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.type = (TextView) convertView.findViewById(R.id.type);
			cache.labels = (TextView) convertView.findViewById(R.id.labels);
			cache.btn_del=convertView.findViewById(R.id.btn_del);
			cache.btn_pass=convertView.findViewById(R.id.btn_pass);
			convertView.setTag(cache);
		} else {
			cache = (Cache) convertView.getTag();
		}
		// The row position is stored as text so the row click listener can parse it back.
		convertView.setContentDescription(position + "");
		convertView.setOnClickListener(click);
		cache.title.setText(title);
		cache.content.setText(content);
		cache.type.setText(type);
		cache.labels.setText(labels);
		cache.btn_pass.setOnClickListener(clickListener);
		cache.btn_del.setOnClickListener(clickListener);
		
		// Both buttons carry the ask id, which the button listener reads from the tag.
		cache.btn_pass.setTag(id);
		cache.btn_del.setTag(id);
		return convertView;
	}
	
	View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			String id=v.getTag().toString();
			// The sid sent is the clicked button's own content description, not the row position.
			String sid=v.getContentDescription().toString();
			MsgDialog dialog=new MsgDialog(context,"询问","确定处理吗？","取消","确定");
			dialog.listener=new MsgDialog.MsgDialogListener() {
				
				@Override
				public void Select(String msg) {
					if(msg.equals("ok")) {
						AskSid(id,sid);
					}
				}
			};
			dialog.show();
		}
	};
	
	public void AskSid(String id,String sid) {
		new Thread() {
			public void run() {
				// The request is sent without waiting, and its reply is not read.
				String url=context.getString(R.string.server)+"ask/sid.jsp?id="+id+"&sid="+sid;
				MyLog.show(url);
				myURL.get(url);
			};
		}.start();
	}

	private final class Cache {
		public TextView title;
		public TextView content;
		public TextView type;
		public TextView labels;
		public View btn_del;
		public View btn_pass;		
	}

	private View.OnClickListener click=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position=Integer.parseInt(v.getContentDescription().toString());
			// Resets the shared fields, so a key missing from this row yields null instead of an
			// earlier row's value; once one lookup throws, every later field also stays null.
			id=url=title=content=null;
			try {
				JSONObject json=array.get(position);
				id=json.getString("id");
				url=json.getString("url");
				title=json.getString("title");
				content=json.getString("content");								
			} catch (JSONException e) {}
			Intent intent = new Intent(context, AskActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("title", title);
			bundle.putString("content", content);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);			
		}
	};
	
	public void AskDel(int i,String url2) {
		MsgDialog dialog=new MsgDialog(context,"温馨提示","确定删除吗？","","取消","确定");
		dialog.listener=new MsgDialog.MsgDialogListener() {
			
			@Override
			public void Select(String msg) {
				if(msg.equals("ok")) {					
					// Removes the row only locally; no request goes to the server.
					array.remove(i);
					notifyDataSetChanged();
				}
			}
		};
		dialog.show();
	}
	
	public void Act(int i,String act) {	
		try {
			JSONObject json=array.get(i);
			id=json.getString("id");
			// The state changes locally and the list refreshes before the request is sent.
			json.put("state",act);
			notifyDataSetChanged();
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		// Copied into a final local because the anonymous thread needs an effectively final value
		// and the id field can change later.
		final String act_id = id;
		new Thread() {
			public void run() {
				String url2=context.getString(R.string.server)+"talk/act.jsp";
				url2+="?uid="+uid+"&id="+act_id+"&act="+act;
				myURL.get(url2);
				Log.e("123", "myurl:"+url2);
			};
		}.start();
	}
}
