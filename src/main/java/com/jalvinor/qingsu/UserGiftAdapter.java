/*
 * Shows each list element as an image: its toString value is passed to Glide as the load source,
 * with a placeholder while loading. setArray must be called before the list asks for rows, because
 * getCount reads the array directly.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.list.Adapter;

import java.util.ArrayList;

public class UserGiftAdapter extends Adapter{


 
 	public ArrayList array;
 	public void setArray(ArrayList array){
		this.array=array;
	}
		
	public Context context;
	public LayoutInflater inflater;
	public UserGiftAdapter(Context context){
		this.context=context;
		inflater = LayoutInflater.from(context); 
		
	}

	
	public int getCount() {
		return array.size();
	}

	
	public Object getItem(int position) {
		// A position at or past the count returns null instead of throwing.
		if(position>=getCount()) return null;
		return array.get(position);
	}

	
	public long getItemId(int position) {
		
		return position;
	}

	private final class Cache{
		
		public ImageView photo;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Cache cache;
		View view = convertView;
		if(convertView == null){  
			view = inflater.inflate(R.layout.user_gift_item,parent, false);   
			cache = new Cache(); 
			cache.photo=(ImageView)view.findViewById(R.id.photo);
			
			view.setTag(cache);  
		}else{  
			cache = (Cache) view.getTag();  
		}

		// Glide is started only on the main thread; from another thread the row is returned with
		// whatever image it already held.
		if(Util.isOnMainThread()){
			Glide.with(context.getApplicationContext()).load(array.get(position).toString()).placeholder(R.drawable.empty).into(cache.photo);
		}
		


		return view;
	}

	



}
