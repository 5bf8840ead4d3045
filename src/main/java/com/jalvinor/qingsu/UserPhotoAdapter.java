/*
 * Shows a list of photo URLs as image cells and opens a full-screen photo view when a cell is
 * tapped. getView reuses each cell through a tag holder, loads the URL with Glide and writes the
 * cell's position into the image's content description. The shared click listener reads that
 * position back and sends it, with the owner's uid, to PhotoViewActivity. setArray must be called
 * before the view asks for a count, because getCount reads the list directly.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.list.Adapter;

import java.util.ArrayList;

import tools.User;

public class UserPhotoAdapter extends Adapter {

	  /**
	   * Overwritten on every bind with the sum and num query values of the URL bound last.
	   */
	  String sum = "";
	  String num = "";

	  /**
	   * View holder kept as the cell's tag, so a recycled cell skips the findViewById lookups.
	   */
	  private final class Cache {
	    public RelativeLayout photo_lock;
	    public TextView lock_sum;
	    public ImageView photo;
	  }

	  public ArrayList array;

	  public Context context;
	  public LayoutInflater inflater;
	  public String uid;
	  User user;

	  public  void setArray(ArrayList array){
		    this.array=array;
		  }

	  public UserPhotoAdapter(Context context, String uid) {
	    this.context = context;
		    this.user = new User(context);
	    this.inflater = LayoutInflater.from(context);
	    this.uid = uid;
	  }

	  public int getCount() {
	    return array.size();
	  }

	  public Object getItem(int i) {
		  // Positions past the end give null instead of an IndexOutOfBoundsException.
		  if (i>=getCount()){
			  return null;
		  }
		  return array.get(i);
	  }

	  public long getItemId(int i) {
	    return i;
	  }
	  
	  /**
	   * Returns the value of query parameter key, or an empty string when the text key= appears
	   * nowhere in url. Only the part after the first question mark is split on ampersands, each
	   * piece is cut at its first equals sign, and the last matching piece wins. For
	   * "a.jpg?sum=3&num=5" and key num, the pieces are sum=3, num=5 and 1=1, so the result is 5.
	   */
	  public String Request(String url,String key){
			String url2=null;
			String return_string="";
			int i;
			if (url.indexOf(key+"=")==-1){
				return return_string;
			}

			int s=url.indexOf("?");
			if (s!=-1){
				url2=url.substring(s+1);
			}
			else{
				url2=url;
			}

			url2+="&1=1";

			String[] array=url2.split("&");
			for (i=0;i<array.length;i++){
				String a=array[i];
				int s2=a.indexOf("=");
				if (s2==-1){
					continue;
				}
				String p=a.substring(0,s2);
				String v=a.substring(s2+1);
				if (p.equals(key)){
					return_string=v;
				}
			}//for

			return return_string;
		}

	  public View getView(int position, View convertView, ViewGroup parent) {
	    final Cache cache;
	    if (convertView == null) {
	      convertView = this.inflater.inflate(R.layout.user_photo_item, parent, false);
	      cache = new Cache();
	      cache.photo = ((ImageView)convertView.findViewById(R.id.photo));
	      cache.photo_lock = ((RelativeLayout)convertView.findViewById(R.id.photo_lock));
	      cache.lock_sum = ((TextView)convertView.findViewById(R.id.lock_sum));
	      convertView.setTag(cache);
	    } else {
	       cache = (Cache)convertView.getTag();
	    }

	    String url = array.get(position).toString();
	    sum=Request(url,"sum");
	    num=Request(url,"num");

	    // The lock overlay is hidden on every bind, so no cell shows it.
	    cache.photo_lock.setVisibility(View.GONE);

	    // Glide loads only when this runs on the main thread. The application context ties the
	    // request to the app instead of an activity.
	    if (Util.isOnMainThread()) {
			Glide.with(context.getApplicationContext())
					.load(url)
					.placeholder(R.drawable.empty)
					.into(cache.photo);
	    }

	    //设置每个编号
	    cache.photo.setContentDescription(""+position);

	    cache.photo.setOnClickListener(click);
		return convertView;
	  }
	  
	  /**
	   * One listener serves every cell and tells them apart only by content description.
	   */
	  private View.OnClickListener click = new View.OnClickListener(){
		    public void onClick(View v) {
		      // The position string written in getView becomes the "p" extra.
		      String t  = (String)v.getContentDescription();
		      
			  Intent intent = new Intent(context, PhotoViewActivity.class);
			  Bundle bundle = new Bundle();  
              bundle.putString("uid", uid); 
              bundle.putString("p", t);
              intent.putExtras(bundle);
			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			  context.startActivity(intent); 
		   		 //动画
			     ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit); 
		 }
		};//click PhotoClick

}
