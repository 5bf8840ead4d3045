/*
 * Builds one item per Photo, each showing only the image, which Glide loads from the photo's path
 * with a placeholder. getView inflates the item layout only for a new view and keeps its ImageView
 * in a ViewCache tag, so a recycled view skips the lookup. Counts, items and ids come straight
 * from the list passed in.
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

public class PhotosSubmitAdapter extends BaseAdapter{

	private Context context;
	private ViewCache holder;
	private List<Photo> PhotoList;
	public  LayoutInflater inflater;
	
	public PhotosSubmitAdapter(Context context,List<Photo> PhotoList){
		
		this.PhotoList = PhotoList;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return PhotoList.size();
	}
	@Override
	public Object getItem(int position) {
		return PhotoList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it follows the index in PhotoList.
		return position;
	}
	@Override
	public View getView(int index, View view, ViewGroup paret) {
		ImageView list_pic;
		if(view==null){
			view = inflater.inflate(R.layout.photos_submit_item, paret, false);
			list_pic = (ImageView)view.findViewById(R.id.pic);
			ViewCache cache = new ViewCache();   
            cache.list_pic = list_pic;            
			view.setTag(cache);	
		}else{
			// A recycled view already carries its ViewCache, so the ImageView is read back from
			// the tag.
			list_pic = ((ViewCache)view.getTag()).list_pic;
		}
		
		Photo photo = PhotoList.get(index);
		String path = photo.getPath();

		Glide.with(context).load(path).placeholder(R.drawable.empty).into(list_pic);

		return view;
	}
	
	 static class ViewCache{
		ImageView list_pic;		
	}
}
