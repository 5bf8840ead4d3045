/*
 * Builds one grid cell per Video, reusing the photo cell layout. Each cell shows a thumbnail that
 * Glide loads from the video's path, plus a check mark and cover overlay set from the video's
 * checked flag. Cells are inflated once and then recycled through a Cache tag holding the three
 * child views. Unlike the photo cells, no placeholder is shown while the image loads.
 */
package com.bramerel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalvinor.qingsu.R;

import java.util.List;

public class VideoAdapter extends BaseAdapter{
	
	public  LayoutInflater inflater;
	String act="";
	
	private Context context;
	
	private List<Video> list;
	
	final int checked_off = R.drawable.photo_check;
	final int checked_on = R.drawable.photo_check_on;

	public VideoAdapter(Context context,List<Video> list){
		
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position, so it changes if the list order changes.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		final Cache cache;
		if(view==null){
			cache = new Cache();
			view = inflater.inflate(R.layout.photos_item, parent,false);
			cache.photo = (ImageView)view.findViewById(R.id.photo);
			cache.check = (ImageView)view.findViewById(R.id.check);
			cache.cover =  view.findViewById(R.id.cover);
			view.setTag(cache);
		}else{
			cache = (Cache)view.getTag();
		}			
		
		Video v = list.get(position);
		v.getID();
		String path = v.getPath();
		boolean checked = v.getChecked();
		
	
		// Both branches set the mark and the cover, because a recycled cell may still show the
		// previous video's state.
		if (checked) {
		    cache.check.setBackgroundResource(checked_on);
		    cache.cover.setVisibility(View.VISIBLE);
		    
		}
		else {
		    cache.check.setBackgroundResource(checked_off);
		    cache.cover.setVisibility(View.GONE);
		}
		
		Glide.with(context).load(path).into(cache.photo);
		return view;
	}
	
	class Cache{
		
		ImageView photo;
		ImageView check;
		View cover;
	}
}
