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
		  if (i>=getCount()){
			  return null;
		  }
		  return array.get(i);
	  }

	  public long getItemId(int i) {
	    return i;
	  }

	  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
	    final Cache cache;
	    if (paramView == null) {
	      paramView = this.inflater.inflate(R.layout.user_visitor_item, paramViewGroup, false);
	      cache = new Cache();
	      cache.photo = ((RoundImageView)paramView.findViewById(R.id.photo));
	      paramView.setTag(cache);
	    } else {
	       cache = (Cache)paramView.getTag();
	    }

        String url = array.get(paramInt).toString();

	      if (Util.isOnMainThread()) {
			  Glide.with(context.getApplicationContext())
					  .load(url)
					  .placeholder(R.drawable.empty_circle)
					  .into(cache.photo);
	      }
		return paramView;
	  }

}//Class
