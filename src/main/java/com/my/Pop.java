/*
 * Shows one full-screen popup at a time over an Activity's content, with an icon and a message.
 * show first removes any popup still held in the static view field, then adds the new one.
 * "loading" spins the icon. "ok" shows a tick and closes after two seconds. "ok2" does the same
 * and then finishes the Activity. Any other type shows only the text, with the layout's default
 * icon. close detaches whatever the field holds.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class Pop {
	
	static View view;
	static View.OnClickListener click=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.getId();
		}
	};
	
	//自定义弹窗 ok 已完成，ok2 完成后关闭页面，loading 加载中
    public static void show(Context context,String type,String inputstring) {
    	// Must run on a thread with a Looper, normally the UI thread, because new Handler() binds
    	// to the current thread. The context must be an Activity.
    	close();
		((Activity) context).getWindow().addContentView(
			view=LayoutInflater.from(context).inflate(R.layout.pop, null, false), 
	    	new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
		);
		
		ImageView icon=(ImageView)view.findViewById(R.id.c_icon);
		TextView text=(TextView)view.findViewById(R.id.c_text);
		
		text.setText(inputstring);
		// The delayed close removes this popup only if no newer popup has replaced it. For
		// example, "ok" followed within two seconds by "loading" leaves the loading popup on
		// screen.
		final View shown=view;
		if(type.equals("loading")) {
			//设置加载图标
			icon.setImageResource(R.drawable.pop_loading2);
			
			//动画执行
			Animation mAnimation = AnimationUtils.loadAnimation(context,R.anim.round_loading);
			LinearInterpolator lin = new LinearInterpolator();
			mAnimation.setInterpolator(lin);
			icon.startAnimation(mAnimation);

		}
		if(type.equals("ok")) {
			//设置勾号图标
			icon.clearAnimation();
			icon.setImageResource(R.drawable.pop_icon_ok);
			//延时关闭
	        new Handler().postDelayed(new Runnable(){  
	            public void run() {  
	            	if(view==shown) close();
	            }  
	        }, 2000);
		}
		if(type.equals("ok2")) {
			//设置勾号图标
			icon.clearAnimation();
			icon.setImageResource(R.drawable.pop_icon_ok);
			//延时关闭
	        new Handler().postDelayed(new Runnable(){  
	            public void run() {  
	            	if(view==shown) close();
	                ((Activity) context).finish();
	            }  
	        }, 2000);
		}
		
    }

	public static void close() {
		if(view!=null) {
    		// The view was added with addContentView, so its parent is a ViewGroup.
    		ViewParent parent=view.getParent();
    		((ViewGroup)parent).removeView(view);
    		view=null;
		}
	}
	
	

}
