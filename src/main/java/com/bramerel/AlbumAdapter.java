/*
 * Builds one list row per Album, showing a thumbnail, the album name and a picture count. getView
 * inflates the row layout only when no recycled view is passed in. It keeps the three child views
 * in a Cache stored as the view's tag, so a reused row skips the findViewById lookups. Glide loads
 * the thumbnail from the album's path asynchronously and shows a placeholder until it arrives.
 */
package com.bramerel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalvinor.qingsu.R;

import java.util.List;

public class AlbumAdapter extends BaseAdapter{
	
	public  LayoutInflater inflater;
	private Context context;
	
	private List<Album> AlbumList;
	
	public AlbumAdapter(Context context,List<Album> AlbumList){
		
		this.AlbumList = AlbumList;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return AlbumList.size();
	}

	@Override
	public Object getItem(int i) {
		return AlbumList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is simply the position, so position 5 reports id 5.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		final Cache cache;
		if(view==null){
			cache = new Cache();
			view = inflater.inflate(R.layout.photo_album_item, parent,false);
			cache.photo = (ImageView)view.findViewById(R.id.photo);
			cache.name = (TextView)view.findViewById(R.id.name);
			cache.count = (TextView)view.findViewById(R.id.count);
			
			view.setTag(cache);
		}else{
			cache = (Cache)view.getTag();
		}			
		
		Album album = AlbumList.get(position);
		album.getBitmap();
		String path = album.getPath();
		
		Glide.with(context).load(path).placeholder(R.drawable.empty).into(cache.photo);
		
		cache.name.setText(album.getName());

		// The count gets a 张 suffix, so a count of 12 is shown as "12张".
		String count = String.valueOf(album.getCount())+"张";
		cache.count.setText(count);
		
		return view;
	}
	
	static class Cache{
		
		ImageView photo;
		TextView name;
		TextView count;

	}
}
