/*
 * Binds each JSON item's "img" URL to an image cell and opens a photo viewer when a cell is
 * tapped. getView reuses cells through a Cache tag, writes the row position into the image's
 * content description and attaches one shared click listener. That listener reads the position
 * back, rebuilds the full picture list from array and passes both to PhotoViewActivity.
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

import com.bumptech.glide.Glide;
import com.list.MyAdapter;
import com.bramerel.Pic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedPhotoAdapter extends MyAdapter {
	public Context context;
	public LayoutInflater inflater;
	public FeedPhotoAdapter(Context context){
		this.inflater=LayoutInflater.from(context);
		this.context=context;
	}

	public View getView(int position, View view, ViewGroup parent) {
		String img="";
		Cache cache;
		if (view == null) {
			view = inflater.inflate(R.layout.feed_photo_item, parent, false);
			cache= new Cache();
			cache.img=(ImageView)view.findViewById(R.id.img);
			view.setTag(cache);
		}else{
			cache=(Cache)view.getTag();
		}
		try{
			// A missing "img" key leaves img as the empty string, so the row still binds instead
			// of failing.
			img=array.get(position).getString("img");
		}catch(JSONException e){}
		// The position travels in the content description because img_click is shared by all
		// cells; rebinding a recycled cell overwrites it, so a tap reports the cell's current row.
		cache.img.setContentDescription(""+position);
		cache.img.setOnClickListener(img_click);
		Glide.with(context.getApplicationContext()).load(img).centerCrop().placeholder(R.drawable.empty).into(cache.img);
		return view;
	}
	View.OnClickListener img_click=new View.OnClickListener(){
		public void onClick(View v){
			String cur=v.getContentDescription().toString();
			Intent intent = new Intent(context,PhotoViewActivity.class);
			Bundle bundle = new Bundle();
			List<Pic> pics = new ArrayList<>();
			// An item without "img" gets an empty entry, so pics stays aligned with the row positions.
			for(int i=0;i<array.size();i++){
				JSONObject object=array.get(i);
				String src="";
				try{
					src=object.getString("img");
				}catch(JSONException e){}
				pics.add(new Pic(src));
			}
			bundle.putSerializable("pics", (Serializable) pics);
			bundle.putString("cur",cur);
			intent.putExtras(bundle);
			// The transition override below casts context to Activity, so this adapter must be
			// built with an Activity context.
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}
	};

	private final class Cache{
		public ImageView img;
	}
}
