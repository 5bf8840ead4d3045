/*
 * Compound menu entry inflated from XML that shows a title and an icon taken from the
 * android:title and android:tag attributes, and opens another activity when clicked. The tag is
 * both the drawable name for the icon and, with its hall_ prefix removed, the type value passed
 * on. A type of exactly rank opens TopActivity; every other type, null included, opens
 * SearchTypeActivity. Both paths pass type and name as extras and play the same open transition.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.SearchTypeActivity;
import com.jalvinor.qingsu.TopActivity;

public class HallMenu extends LinearLayout {

	public Context context;
	public ImageView icon;
	public TextView title;
	public HallMenu(Context context) {
		super(context);
		this.context=context;
	}
	/**
	 * Set only by the attribute constructor; with the one-argument constructor both stay null.
	 */
	String type,name;
	/**
	 * Only this constructor inflates the layout and binds icon and title, which setTitle needs.
	 */
	public HallMenu(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context=context;
		LayoutInflater factory = 
		LayoutInflater.from(context);
		factory.inflate(R.layout.hall_menu, this, true);

		icon = (ImageView)findViewById(R.id.icon);
		title = (TextView)findViewById(R.id.title);
		String namesp = "http://schemas.android.com/apk/res/android";
        name = attrs.getAttributeValue(namesp, "title");
        String tag = attrs.getAttributeValue(namesp, "tag");
        // For example, tag hall_rank gives type rank; every occurrence of hall_ is removed, not
        // only a leading one.
        type=tag==null?null:tag.replaceAll("hall_", "");
        title.setText(name);
        if(tag!=null)
		{
			// the icon drawable is named after the full tag
			String packname = context.getApplicationInfo().packageName;
			int resId =context.getResources().getIdentifier(tag, "drawable", packname);
			icon.setImageResource(resId);
		}
       
        
       this.setClickable(true);
       this.setOnClickListener(listener);
	}

	public void setTitle(String str){
		title.setText(str);
	}
	
	public OnClickListener listener=new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if("rank".equals(type)){
				// The context is cast to Activity for the transition animation, so this view must
				// live in an Activity.
				Intent intent = new Intent(context,TopActivity.class);
	    		Bundle bundle = new Bundle();
				bundle.putString("type", type);
				bundle.putString("name", name);
				intent.putExtras(bundle);
	    		context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);	
			}else{
				Intent intent = new Intent(context,SearchTypeActivity.class);
	    		Bundle bundle = new Bundle();
				bundle.putString("type", type);
				bundle.putString("name", name);
				intent.putExtras(bundle);
	    		context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);				
			}
			
		}
	};

}
