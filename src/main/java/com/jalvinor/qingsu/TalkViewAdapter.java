/*
 * Lists users with avatar, nick, time and a status label, using JSON rows from the inherited
 * array. The row's state_style picks the label's background. Click opens the profile of the user
 * at a position without any anonymity check.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.list.MyAdapter;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkViewAdapter extends MyAdapter {

    public LayoutInflater inflater; 
	public Context context;
	public TalkViewAdapter(Context context) {
		this.context=context;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Any exception, such as a missing "uid", ends the method silently without navigating.
	 */
	public void Click(int position){
		String uid;
		try {
    		JSONObject one=array.get(position);
    		uid=one.getString("uid");
	    Intent intent = new Intent(context, UserActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putString("uid", uid);		    
	    intent.putExtras(bundle);	    
	    context.startActivity(intent);
	    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    		
		}	catch(Exception e){
		}
	}
	
	class Cache {
		RoundImageView head;
		TextView nick,time,state;		
	} 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cache holder = null;
		View v = convertView;
		String nick = "";
		String time = "";
		String head = "";
		String state = "";
		String uid = "";
		String state_style = "";
	    // Keys are read in order, so a missing key leaves that field and every later one empty.
	    // For example, without "state" both the label text and state_style stay empty, and the
	    // label keeps the default background.
	    try {
	    	JSONObject one = array.get(position);
	    	uid=one.getString("uid");
	    	head=one.getString("head");
	    	nick=one.getString("nick");
	    	time=one.getString("time");
	    	state=one.getString("state");
	    	state_style=one.getString("state_style");
	    }  	
		catch(JSONException e){
		}
		if (v == null) {
			v = inflater.inflate(R.layout.talk_view_item, parent, false);
			holder = new Cache();
			holder.head = (RoundImageView)v.findViewById(R.id.head);
			holder.nick = (TextView) v.findViewById(R.id.nick);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.state= (TextView) v.findViewById(R.id.state);
			v.setTag(holder);
		} else 
			holder = (Cache) v.getTag();
		Glide.with(context) 
		.load(head) 
		.placeholder(R.drawable.empty_circle)
		.into(holder.head);   
       
        holder.nick.setText(nick);		
		holder.time.setText(time);
		holder.state.setText(state);
		
		// The background is reset to play_init first so a recycled row never keeps the previous
		// row's style. Only "play" and "finish" replace it.
		holder.state.setBackgroundResource(R.drawable.play_init);
		if(state_style.equals("play"))holder.state.setBackgroundResource(R.drawable.play_play);
		if(state_style.equals("finish"))holder.state.setBackgroundResource(R.drawable.play_finish);
		
		return v;
	}
};
