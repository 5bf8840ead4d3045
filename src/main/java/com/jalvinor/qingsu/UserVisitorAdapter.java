/*
 * Shows visitor avatars, one round image per URL in the list given to setArray, with a circular
 * placeholder while Glide loads. Cells are reused through a tag holder, and the cells get no click
 * handling here. setArray must run before the view calls getCount.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.list.Adapter;
import com.my.RoundImageView;

import java.util.ArrayList;

public class UserVisitorAdapter extends Adapter {

	  private final class Cache {
	    public RoundImageView photo;
	  }

	  public ArrayList array;

	  public  void setArray(ArrayList array){
		    this.array=array;
		  }

	  public Context context;
	  public LayoutInflater inflater;

	  public UserVisitorAdapter(Context context) {
	    this.context = context;
	    this.inflater = LayoutInflater.from(context);
	  }

	  public int getCount() {
	    return array.size();
	  }

	  public Object getItem(int i) {
		  // Positions past the end give null rather than an exception.
		  if (i>=getCount()){
			  return null;
		  }
		  return array.get(i);
	  }

	  public long getItemId(int i) {
	    return i;
	  }

	  public View getView(int position, View convertView, ViewGroup parent) {
	    final Cache cache;
	    if (convertView == null) {
	      convertView = this.inflater.inflate(R.layout.user_visitor_item, parent, false);
	      cache = new Cache();
	      cache.photo = ((RoundImageView)convertView.findViewById(R.id.photo));
	      convertView.setTag(cache);
	    } else {
	       cache = (Cache)convertView.getTag();
	    }

        String url = array.get(position).toString();

	      // Loads only on the main thread; the application context ties the request to the app
	      // instead of an activity.
	      if (Util.isOnMainThread()) {
			  Glide.with(context.getApplicationContext())
					  .load(url)
					  .placeholder(R.drawable.empty_circle)
					  .into(cache.photo);
	      }
		return convertView;
	  }

}//Class
