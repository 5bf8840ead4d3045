/*
 * Uses a ListView as a wheel picker in which the row five places below the first visible one is
 * the selected row. While the list scrolls, ScrollStart marks that row's JSON object with select
 * "true", marks the previous one "false", and refreshes the adapter. When scrolling stops,
 * ScrollStop jumps the list so that the marked row sits at that same offset again.
 */
package com.list;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class PickerView extends ListView implements AbsListView.OnScrollListener {
	
	public MyAdapter adapter;
	
	ArrayList<JSONObject> array=new ArrayList<JSONObject>();
	
	
	public Context context;
	User user;
	
	
	public LayoutInflater inflater;
	
	
	
	public PickerView(Context context) {
		super(context);
		this.context = context;
	}

	
	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		user=new User(context);
		// Only this constructor registers the scroll listener, and selection tracking depends on
		// it.
		setOnScrollListener(this);
	}
	
	
	
	Vibrator vibrator;
	
	public void setData(MyAdapter adapter,ArrayList<JSONObject> array) {
		this.adapter=adapter;
		this.setAdapter(adapter);
		this.array=array;
		adapter.setArray(array);
		
		vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			break;
			
		case MotionEvent.ACTION_MOVE:
			break;

		case MotionEvent.ACTION_UP:
			break;
			
		}
		
		return super.onTouchEvent(event);
		
	}

	
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:// 滚动做出了抛的动作
			ScrollStart();
            break;
		case OnScrollListener.SCROLL_STATE_IDLE:// 一个用户不再触摸屏幕，并且滚动已稳定为止
			ScrollStop();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 用户正在滚动
			ScrollStart();
			break;
		}
		
		
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		ScrollStart();
		
	}
	
	
	public void ScrollStop(){
		
		state="stop";
		
		// Snaps back to the marked row: if first is 17, the list is set to start at position 12,
		// leaving row 17 five places down.
		setSelection(first-5);
		
	
	}
	
	String state="";
	
	/**
	 * Starts as row 5, the marked row when the list sits at position 0, so the first scroll
	 * callback there changes nothing.
	 */
	int old=5;
	
	public void ScrollStart(){
		
		state="start";
		
		first=getFirstVisiblePosition()+5;
		
		// Skipping an unchanged row avoids refreshing the adapter on every scroll callback.
		if(first==old){
			Log.e("--","first:same");
			return;
		}
		
		
		
		setSelect(old,"false");
		
		setSelect(first,"true");
		
		
		old=first;
		
		
	
	}
	
	int first;
	
	/**
	 * p outside array is ignored; only JSONException is caught.
	 */
	public void setSelect(int p,String s){
		
		if(p<0||p>=array.size()){
			return;
		}
		
		try {
			JSONObject json=array.get(p);
			
			// The flag is written into the shared JSON object as the string "true" or "false", and
			// the adapter is then refreshed from that same list.
			json.put("select", s);
			
			adapter.setArray(array);
			adapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
		}
		
		
	}
	
	
	
}
