/*
 * Binds a list of gift records to rows. getView reads title, image URL, URL-decoded message, nick,
 * uid, way and time from the JSON object at each position of the inherited array, and writes them
 * into a gift_in_item row. Row views are reused through a Cache holder kept in each view's tag.
 * The nick view carries the sender's uid as its content description, and the shared user_click
 * listener reads it to open UserActivity for that user.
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
import com.list.MyListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class GiftInAdapter extends MyAdapter
{
	public User user;
	public LayoutInflater inflater;
	public JSONArray jsons;
	public Context context;

	public GiftInAdapter(Context context,MyListView listview)
	{
		this.inflater = LayoutInflater.from(context);
		this.context=context;
		this.user=new User(context);
		// listview is not declared in this class, so this sets the field inherited from MyAdapter.
		this.listview=listview;
	}

	/**
	 * Holds the child views of one row so that a recycled row skips the findViewById lookups.
	 */
	private final class Cache
	{
		public TextView title;
		public ImageView img;
		public TextView msg;
		public TextView nick;
		public TextView way;
		public TextView time;
	}

	@Override
	public View getView(int position,View view,ViewGroup parent)
	{
		Cache cache=null;
		JSONObject json=null;
		String uid="";
		String nick="";
		String title="";
		String img="";
		String msg="";
		String way="";
		String time="";

		try{
			// Keys are read in order and a missing key stops the reads there. For example, a row
			// without nick still shows its title, image and message, but nick, uid, way and time
			// stay empty.
			json=array.get(position);
			title=json.getString("title");
			img=json.getString("img");
			msg=json.getString("msg");
			msg=URLDecoder.decode(msg,"UTF-8");
			nick=json.getString("nick");
			uid=json.getString("uid");
			way=json.getString("way");
			time=json.getString("time");
		}
		catch(JSONException e)
		{ }
		catch(UnsupportedEncodingException e)
		{ }

		if(view==null)
		{
			cache=new Cache();
			view=inflater.inflate(R.layout.gift_in_item,parent,false);

			cache.title=view.findViewById(R.id.title);
			cache.img=view.findViewById(R.id.img);
			cache.msg=view.findViewById(R.id.msg);
			cache.nick=view.findViewById(R.id.nick);
			cache.way=view.findViewById(R.id.way);
			cache.time=view.findViewById(R.id.time);

			view.setTag(cache);
		}
		else
		{
			cache=(Cache)view.getTag();
		}

		cache.title.setText(title);
		Glide.with(context).load(img).placeholder(R.drawable.empty).into(cache.img);
		cache.msg.setText(msg);
		cache.nick.setText(nick);
		// The uid travels on the view itself, so one listener serves every row.
		cache.nick.setContentDescription(uid);
		cache.nick.setOnClickListener(user_click);
		cache.way.setText(way);
		cache.time.setText(time);

		return view;
	}

	private View.OnClickListener user_click=new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			String uid=(String)view.getContentDescription();
			Intent intent=new Intent(context,UserActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("uid",uid);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}
	};
}
