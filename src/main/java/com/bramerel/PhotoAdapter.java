/*
 * Builds one grid cell per Photo: the image, plus a check mark and a cover overlay that follow the
 * photo's checked flag. Cells are inflated once and then recycled through a Cache tag holding the
 * three child views. The act string given to the constructor picks a mode, and in the "cut" and
 * "upload" modes the check mark is hidden. Glide loads each image from the photo's path, with a
 * placeholder shown meanwhile.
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

public class PhotoAdapter extends BaseAdapter{
	
	public  LayoutInflater inflater;
	String act="";
	
	private Context context;
	
	private List<Photo> PhotoList;
	
	final int checked_off = R.drawable.photo_check;
	final int checked_on = R.drawable.photo_check_on;

	public PhotoAdapter(Context context,List<Photo> PhotoList,String act){
		
		this.PhotoList = PhotoList;
		this.context = context;
		this.act = act;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return PhotoList.size();
	}

	@Override
	public Object getItem(int i) {
		return PhotoList.get(i);
	}

	@Override
	public long getItemId(int i) {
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
		
		Photo photo = PhotoList.get(position);
		photo.getID();
		String path = photo.getPath();
		boolean checked = photo.getChecked();
		
	
		// Both branches set the mark and the cover, because a recycled cell may still show the
		// previous photo's state.
		if (checked) {
		    cache.check.setBackgroundResource(checked_on);
		    cache.cover.setVisibility(View.VISIBLE);
		}
		else {
		    cache.check.setBackgroundResource(checked_off);
		    cache.cover.setVisibility(View.GONE);
		}			
		

		// Only the check mark is hidden in these modes; the cover still follows the checked flag.
		if (act.equals("cut") || act.equals("upload")) {
		    cache.check.setVisibility(View.GONE);
		   
		}
		
		Glide.with(context).load(path).placeholder(R.drawable.empty).into(cache.photo);
	
		return view;
	}
	
	class Cache{
		
		ImageView photo;
		ImageView check;
		View cover;
	}
}
