/*
 * Fills top_item rows for a ranking list from JSON objects: the rank, nickname and remark, a round
 * avatar loaded by Glide, and a level image drawn by UserUtils.ShowLevel2. Row views are reused
 * through a Cache tag. Tapping a row opens UserActivity for that row's uid, and user_click does
 * the same for a view whose content description holds a uid.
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
import com.list.MyAdapter;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TopAdapter extends MyAdapter {

	public LayoutInflater inflater;
	public Context context;

	UserUtils userUtils;
	
	public TopAdapter(Context context) {
		super();
		this.context=context;		
		inflater = LayoutInflater.from(context);
		userUtils=new UserUtils(context,"");
	}

	private final class Cache {

		public TextView num,nick,remark;
		public RoundImageView head;
		public ImageView top_icon;
		ImageView level;

	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		Cache cache = null;
		
		// These defaults stay when a key is missing: a row without num is drawn as rank 1, and
		// fields after the failing key stay empty.
		int num = 1;
		String uid = "";
		String nick = "";
		String head = "";
		String remark = "";
		String level_img="";
		
		try {
			JSONObject json = array.get(position);
			num  = json.getInt("num");
			uid = json.getString("uid");
			nick = json.getString("nick");
			head = json.getString("head");
			remark = json.getString("remark");
			level_img = json.getString("level_img");

		} catch (JSONException e) {	}
				
		if (convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.top_item,parent, false);
			
			cache.num=(TextView)convertView.findViewById(R.id.num);
			cache.head=(RoundImageView)convertView.findViewById(R.id.head);
			cache.top_icon=(ImageView)convertView.findViewById(R.id.top_icon);
			cache.nick=(TextView)convertView.findViewById(R.id.nick);
			cache.remark=(TextView)convertView.findViewById(R.id.remark);
			cache.level=convertView.findViewById(R.id.c_level);
			convertView.setTag(cache);
		} else {
			cache = (Cache) convertView.getTag();
		}

		cache.num.setText(String.valueOf(num));
		cache.nick.setText(nick);
		cache.remark.setText(remark);

		// Ranks 1 to 3 show their medal image; higher ranks hide the icon but keep its space,
		// because INVISIBLE still takes up layout.
		if(num>3){
			cache.top_icon.setVisibility(View.INVISIBLE);
		}else{

			cache.top_icon.setVisibility(View.VISIBLE);
			if(num==1){
				cache.top_icon.setImageResource(R.drawable.top_1);
			}
			if(num==2){
				cache.top_icon.setImageResource(R.drawable.top_2);
			}
			if(num==3){
				cache.top_icon.setImageResource(R.drawable.top_3);
			}
		}

		// Negative ranks pass the first check, then are hidden here and shown as their absolute
		// value: -5 displays "5" with no medal.
		if(num<0){
			cache.top_icon.setVisibility(View.INVISIBLE);
			cache.num.setText(""+num*-1);
		}

		// The placeholder shows in the avatar until the head URL loads.
		Glide
				.with(context)
				.load(head)
				.placeholder(R.drawable.empty_circle)
				.into(cache.head);

		userUtils.ShowLevel2(cache.level,level_img);

		return convertView;
    }

	@Override
	public void Click(final int position) {

		// Exceptions are caught and the tap does nothing further; the animation step needs context
		// to be an Activity.
		try {

			String uid="";

			JSONObject json = array.get(position);
			uid=json.getString("uid");

			Intent intent = new Intent(context,UserActivity.class);
			Bundle b = new Bundle();
			b.putString("uid",uid);
			intent.putExtras(b);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

		}catch(Exception e){
		}
	}

	@Override
	public void LongClick(final int position) {}

	private View.OnClickListener user_click =  new View.OnClickListener(){
		@Override
		public void onClick(View v){
			String uid=(String)v.getContentDescription();
			Intent intent = new Intent(context,UserActivity.class);
			Bundle b = new Bundle();
			b.putString("uid",uid);
			intent.putExtras(b);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};

}
