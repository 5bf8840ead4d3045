/*
 * Lists users from the JSON rows in the inherited array, showing each one's avatar, nick and time
 * in a recycled row. Click opens the profile of the user at a given position, or shows a toast
 * when the row is marked anonymous.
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

import tools.MyToast;

public class TalkPraiseAdapter extends MyAdapter {
    public LayoutInflater inflater; 
	public Context context;
	public TalkPraiseAdapter(Context context) {
		this.context=context;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Any exception, including a missing "uid" or "anon" key, ends the method silently without
	 * navigating. Only an anon value of exactly "yes" blocks the profile.
	 */
	public void Click(int position){
		try {
    		JSONObject one=array.get(position);
    		String uid=one.getString("uid");
    		String anon=one.getString("anon");
    		if(anon.equals("yes")){
		    	MyToast.show(context,"匿名用户");
		    }
    		else{
		    Intent intent = new Intent(context, UserActivity.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("uid", uid);		    
		    intent.putExtras(bundle);
		    context.startActivity(intent);
		    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);   
    		}
		}	catch(Exception e){
		}
	}
	
	class Cache {
		RoundImageView head;
		TextView nick,time;		
	} 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cache holder = null;
		View v = convertView;
		String nick = "";
		String time = "";
		String head = "";
		String uid = "";
		
	    // Fields are read in order, so a missing key leaves that field and every later one empty.
	    try {
	    	JSONObject one = array.get(position);
	    	uid=one.getString("uid");
	    	head=one.getString("head");
	    	nick=one.getString("nick");
	    	time=one.getString("time");
	    }  	
		catch(JSONException e){
		}
		// A new row is inflated only when no recycled view is supplied; otherwise the holder is
		// taken back from the view's tag.
		if (v == null) {
			v = inflater.inflate(R.layout.visitor_item, parent, false);
			holder = new Cache();
			holder.head = (RoundImageView)v.findViewById(R.id.head);
			holder.nick = (TextView) v.findViewById(R.id.nick);
			holder.time = (TextView) v.findViewById(R.id.time);
			v.setTag(holder);
		} else 
			holder = (Cache) v.getTag();
		
		// The placeholder is shown while the avatar loads, including when head stayed empty.
		Glide.with(context) 
		.load(head) 
		.placeholder(R.drawable.empty_circle)
		.into(holder.head);   
       
        holder.nick.setText(nick);		
		holder.time.setText(time);
		return v;
	}
};
