/*
 * Helpers shared by talk screens: a dp-to-pixel conversion based on screen density, and a click
 * listener that opens a user profile from the uid stored in the clicked view's content
 * description.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tools.MyToast;
import tools.User;

public class TalkUtils {
	Context context;
	User user;
	String uid="";
	public TalkUtils(Context context){
		this.context=context;
		user=new User(context);
		uid=user.getUID2();
	}
	
	/**
	 * Adding 0.5 before truncation rounds positive results to the nearest pixel. For example, 10dp
	 * at density 1.5 gives 15.5 and returns 15, and at density 2.0 it gives 20.5 and returns 20.
	 */
	public int dip2px(float dpValue) {    
        final float scale = context. getResources().getDisplayMetrics().density;    
        return (int) (dpValue * scale + 0.5f);    
    } 	
	
	public View.OnClickListener user_click = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// The description must be numeric, because parseInt throws on any other text. A uid of
	    	// 0 or a negative uid is treated as anonymous.
	    	String uid=(String)v.getContentDescription ();
	    	int index=Integer.parseInt(uid);
		    Intent intent = new Intent(context, UserActivity.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("uid", uid);
		    intent.putExtras(bundle);
		    if(uid.equals("0")||index<0){
	    		MyToast.show(context,"匿名用户");
	    	}
	    	else{
	    		context.startActivity(intent);
	    	}
		    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	    }
	};
}
