/*
 * Adds pull-to-refresh to a ScrollView. Touch events feed ActionDown, ActionMove and ActionUp.
 * Once the view is scrolled to the top, these move the head by half the drag distance and switch
 * between half and full pull at limit. Releasing a full pull animates the head to limit and runs
 * PageLoad, which fetches url on a worker thread. The handler then calls PageLoaded, which
 * animates the head back and passes the response to the listener. The state and pull strings
 * record the stage, and head must be set before any touch arrives.
 */
package com.list;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.jalvinor.qingsu.R;
import com.ralvatia.Anim;

import tools.myURL;

public class MyScrollView extends ScrollView implements AbsListView.OnScrollListener {

	public Head head;
	
	public int firstY;
	
	public LayoutInflater inflater;
	
	LoadListener listener;
	
	public int limit=60;


	public int top;

	public String state="ready";//ready, pull, loaded
	
	public String pull="half";//half , full
	
	
	public final String half_text="下拉刷新";
	public final String full_text="松开刷新";

	public Context context;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ActionDown(y);
			break;

		case MotionEvent.ACTION_MOVE:
			ActionMove(y);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			ActionUp();
			break;
			
		}
		
		// The event always goes on to the ScrollView as well, so normal scrolling keeps working
		// alongside the pull.
		return super.onTouchEvent(event);
		
	}
	
	public void setHeadTop(int Top){
	
		head.setHeadTop2(Top);
	}
	
	public void ActionDown(int y) {
		firstY = y;
		head.clearAnimation();
		
	}
	
	
	public void LockList() {
		this.setEnabled(false);
	}
	
	public void UnlockList() {
		this.setEnabled(true);
	}
	
	
	public String touch="up";
	
	public void ActionMove(int y) {
		
		// The first move at the top only records the start point, so the drag is measured from
		// there rather than from the original touch down.
		if(touch.equals("up")){
			if(this.ScrollTop()){
				firstY = y;
				head.clearAnimation();
				
				touch="move";
			}
			return;
		}
		
		
		
		int marginTop = y - firstY;

		if (state.equals("ready")) {
			if(this.ScrollTop()){
				state="pull";
				pull="half";
			}
			
		}

		if (state.equals("pull")) {
			
			
			LockList();
			
			// Halving the drag makes the pull resist the finger. With limit 60, a 130-pixel drag
			// gives top 65 and switches to full; moving back to 110 pixels gives 55 and returns to
			// half.
			top = marginTop / 2;
			setHeadTop(top);
			
			if (top >= limit) {
				if (pull.equals("half")) {
					pull = "full";
					head.setPullUp();
					showLoad();
				}
			}

			if (top < limit) {
				if (pull.equals("full")) {
					pull = "half";
					head.setPullDown();
					closeLoad();
				}
			}

		}
	}

	
	
	public void ActionUp() {
		
		touch="up";
		// Only an active pull animates back; releasing after a plain scroll leaves the head alone.
		if (state.equals("pull")) {
			Back();
		}
		
		UnlockList();
	}
	
	

	public void FirstLoad() {
		head.FirstLoad();
		// lock stays set while a fetch runs, so a second full pull does not start another request.
		if(lock==false)
		PageLoad();
	}
	
	public boolean lock=false;
	
	public String url="";
	public void setUrl(String url){
		this.url=url;
	}
	
	
	public String response="";
	
	public void PageLoad(){
		
		startLoad();
		lock=true;
		new Thread() {
			public void run() {
				response=myURL.get(url);
				if(response.equals("error")) {
	    		    	handler.sendEmptyMessage(-1);
	        		} else {
	        			handler.sendEmptyMessage(1);
	        		}
			}
		}.start();
	}

	
	Handler handler=new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			// Both success and failure end up here; on failure response holds "error", and that
			// text reaches the listener.
			PageLoaded();
			
		}
		
	};
	
	
	public void PageLoaded(){
		closeLoad();
		lock=false;
		
		state="loaded";
		Back();
	}
	

	public void Back() {
		// A half pull returns from top to 0, and a full pull settles from top at limit while
		// loading. After loading, the head moves from limit to 0.
		int startY=top;
		int endY=0;

		if (pull.equals("full")){
			endY=limit;
		}
		
		if (state.equals("loaded")) {
			startY=limit;
			endY=0;	
		}
		
		Anim anim = new Anim(head,startY,endY);
	    anim.setType("scrollview");	
		
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				
				UnlockList();
				
				head.clearAnimation();

				// After loading, state goes back to ready and the listener receives the response
				// text.
				if (state.equals("loaded")) {
					head.setPullReady();
					state = "ready";
					listener.change(response);
					return;
				} 
				
				
				// Reaching the limit position after a full pull is what starts the load.
				if (pull.equals("full")){
					FirstLoad();
				}
				
				
				if (pull.equals("half")){
					head.setPullReady();
					state = "ready";
				}
				
				
				
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
		head.startAnimation(anim);

	}
	
	public void Log(String str){
		
		Log.i("log",str);
	}
	
	public void setLimit(int limit){
		this.limit=limit;
		// head keeps its own copy of limit, so both must change together.
		head.limit=this.limit;
	}
	
	public void init() {
		state="ready";
	}
	
	
	public MyScrollView(Context context) {
		super(context);
		this.context = context;
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}


	public boolean ScrollTop(){
		

		if(this.getScrollY()==0){
			return true;
		}
		
		return false;
		
	}


	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	
	
	public ImageView load=null;
	
	
	public void setLoad(ImageView load) {
		this.load=load;
	}
	
	
	
	public void startLoad() {
		if(load==null)return;
		// The drawable is cast to AnimationDrawable and started, so loading_list must be an
		// animation-list resource.
		load.setImageResource(R.drawable.loading_list);
		load.setVisibility(android.view.View.VISIBLE);
		AnimationDrawable m_drawableAnimation = (AnimationDrawable) load.getDrawable();
		m_drawableAnimation.start();
	}
	
	public void showLoad() {
		if(load==null)return;
		// Shows a still frame while the pull is past the limit; only startLoad animates, once
		// loading begins.
		load.setImageResource(R.drawable.loading_1);
		load.setVisibility(android.view.View.VISIBLE);
		load.clearAnimation();
	}
	
	public void closeLoad() {
		if(load==null)return;
		
		load.setImageResource(R.drawable.loading_1);
		load.clearAnimation();
		load.setVisibility(android.view.View.INVISIBLE);
	}
	
	
	
	
	
	public  interface  LoadListener {
		public abstract void change(String str);
	}
	
	
}
