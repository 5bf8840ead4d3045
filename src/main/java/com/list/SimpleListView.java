/*
 * Shows JSON rows in a ListView that is sized to fit all its rows, so it does not scroll on its
 * own. Rows come either from a JSON string given to setData or from a single request made by Page
 * on a worker thread. The handler then calls Page2, which appends the rows, refreshes the adapter
 * and recomputes the height from each row's measured height. Move events are never intercepted,
 * which leaves drags to other views.
 */
package com.list;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class SimpleListView extends ListView {
	
	MyAdapter adapter;
	
	/**
	 * Shared by setData and Page2; setData appends to it without clearing, so only clear and
	 * setData2 start it over.
	 */
	ArrayList array=new ArrayList();
	
	int page=0;
	int pageSize=20;
	
	
	String url="";
	
	String response="";
	
	
	
	Context context;
	User user;
	JSONArray jsons;
	
	
	public ListViewListener listener;
	
	
	public SimpleListView(Context context) {
		super(context);
		this.context = context;
	}
	
	public SimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		user=new User(context);
	}

	
	public void SetListener(ListViewListener listener) {
		
		this.listener=listener;
	}

	
	

	
	public void clear(MyAdapter adapter) {
		this.adapter=adapter;
		this.setAdapter(adapter);
		array=new ArrayList();
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
	}
	
	

	public void setData(MyAdapter adapter,String str) {
		
		this.adapter=adapter;
		this.setAdapter(adapter);
		
		try {
		    
		    jsons=null;
		    jsons=new JSONArray(str);
		    
		    for (int i = 0; i <jsons.length(); i++) {
				JSONObject json=jsons.getJSONObject(i);
				array.add(json);
			}
		    
		    
		    adapter.setArray(array);
		    adapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
		}
	}
	
	

	public void setData2(MyAdapter adapter,String url) {
		this.url=url;
		this.adapter=adapter;
		this.setAdapter(adapter);
		array=new ArrayList();
		page=0;
		Page();
		
	}

	
	
	
	public void Page() {
	    new Thread() {
	    	
	    	public void run() {
 
	    		// The request always names page 1.
	    		response=myURL.get(url+"&page="+1);
	    		 
	    		    if(response.equals("error")) {
	    		    	handler.sendEmptyMessage(-1);
	        			
	        		} else {
	        			handler.sendEmptyMessage(1);
	        		}  
	    		} 
	    	}.start();
	}
	
	
	
	public void Page2() {
		
		
		
		// Replies under 10 characters are taken as empty and leave both the list and its height
		// unchanged.
		if(this.response.length()<10){
			return;
		}
		
		
		try {
		    
		    jsons=null;
		    jsons=new JSONArray(response);
		    
		    for (int i = 0; i <jsons.length(); i++) {
				JSONObject json=jsons.getJSONObject(i);
				array.add(json);
			}
		    
		    
		    adapter.setArray(array);
		    adapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
			MyToast.show(context,e.toString());
		}
		
		
		this.setListViewHeightBasedOnChildren();
		
		
		
}
	
	
	
	 public void setListViewHeightBasedOnChildren() {  
	        // 获取ListView对应的Adapter  
	        BaseAdapter listAdapter = (BaseAdapter) this.getAdapter();  
	        if (listAdapter == null) {  
	            return;  
	        }  
	  
	        int totalHeight = 0;  
	        
	        ViewGroup.LayoutParams params = this.getLayoutParams();
	        
	        // The context must be an Activity or this cast throws; the display width caps each
	        // row's measured width.
	        int screenheight=((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth();
	    	int w = MeasureSpec.makeMeasureSpec(screenheight, MeasureSpec.AT_MOST);
	    
	    	
	        for (int i = 0; i < listAdapter.getCount(); i++) {  
	            View listItem = listAdapter.getView(i, null, this);  
	           
	            
	            // A height spec of 0 means UNSPECIFIED, so each row reports its full natural
	            // height.
	            listItem.measure(w, 0);  
	            
	            
	            totalHeight += listItem.getMeasuredHeight();  
	        }  
	  
	        
	        
	        // Adds one divider per row plus one: three rows of 100 pixels with 2-pixel dividers
	        // give 300 + 2 * 4 = 308.
	        params.height = totalHeight+ (this.getDividerHeight() * (listAdapter.getCount() + 1)); 
	        
	       
	      // 重新设置ListView的高度
	        this.setLayoutParams(params); 
	       
	    }  
	
	
	
	
	//是否能滑动
	@Override  
	public boolean onInterceptTouchEvent(MotionEvent ev) {  
	     if (ev.getAction() == MotionEvent.ACTION_MOVE) {  
	          return false;
	     } else {  
	          return super.onInterceptTouchEvent(ev);  
	     }  
	  }  
	
	
	

	
	public  interface  ListViewListener {
		public abstract void finish();
	}
	
	
	
	
	
	/**
	 * Runs on the looper of the thread that created the view; message -1 reports a network error
	 * and message 1 parses the reply.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			

				case  -1:
				user.NetError();
				break;
					
				case 1: 
					Page2();	
				break;
				
				
			}
		}

	};
	

	
	
}
