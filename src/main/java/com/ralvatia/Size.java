/*
 * Grows a view's height step by step from a timer. start schedules a task every 10 ms that posts
 * message 1 to the handler. showTime then raises the height on the handler's thread and applies it
 * through LinearLayout params, and StopTime cancels the timer once the height reaches 600.
 */
package com.ralvatia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class Size {
	
	Timer timer;
	TimerTask task;
	
	/**
	 * Tick count. start does not reset it, so a restart continues from the current height.
	 */
	int n=0;
	/**
	 * Built with the default constructor, so layout changes run on the looper of the thread that
	 * created Size, not on the timer thread.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
		    if(msg.what==1){  
		    	showTime();
		    }
		    super.handleMessage(msg);
		}
	};
	
	Context context;
	View view;
	int height=0;
	public Size(Context context, View view) {
		super();
		this.context = context;
		this.view = view;
	}
	
	public void start(){
		if(timer == null)timer = new Timer();
		if(task!=null){task.cancel();task=null;}
		if(task==null){
			task = new TimerTask() {
	           public void run() {
	              Message message = new Message();
	              message.what = 1;
	              handler.sendMessage(message);
	           }

	        };
		}
		 
		if(timer != null && task!=null)timer.schedule(task, 0, 10); 
		
	}
	
	public void showTime(){
		n++;
		// Integer math gives about 2.33 px per tick: n=3 gives 7, n=257 gives 599 and n=258 gives
		// 602, which stops the timer. The height is still applied after StopTime, so the last size
		// is 602, and a tick already queued can push it further.
		height=7*n/3;
		Log.e("--", "time:"+n+"-height:"+height);
		
		if(height>=600)StopTime();
		// The view's parent must be a LinearLayout, or this cast throws.
		LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) view.getLayoutParams(); 
		linearParams1.height = height;
		view.setLayoutParams(linearParams1);
	}
	
	public void StopTime(){
		if(timer != null){ 
            timer.cancel();
            timer = null;
        }
		if(task!=null){
			 task.cancel();
			 task=null;
		}
	}
	 
}
