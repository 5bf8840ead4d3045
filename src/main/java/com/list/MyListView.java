/*
 * Turns a ListView into an endless list that loads pages of a JSON array from a URL. Page fetches
 * the next page on a worker thread and posts the raw text to the handler, tagged with a request
 * number. The handler drops stale replies and passes fresh ones to Page2, which parses them,
 * appends the rows and pushes them into the adapter. Scrolling calls NextCheck, which reports the
 * top offset and starts the next page once the last row is visible. The page, lock, first and last
 * flags decide when loading may happen, and the footer spinner shows while more pages may follow.
 */
package com.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvatia.ListHead;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class MyListView extends ListView implements AbsListView.OnScrollListener {
	
	MyAdapter adapter;
	
	/**
	 * Rows gathered so far; Page2 appends each JSON object of a page here and hands the whole list
	 * to the adapter.
	 */
	public ArrayList array=new ArrayList();
	
	public int page=0;
	int pageSize=20;
	
	
	String url="";
	
	String response="";
	
	
	
	Context context;
	User user;
	JSONArray jsons;
	
	
	public ListListener listener;
	public ScollListener ScollListener;
	
	boolean reload=false;
	

	
	public MyListView(Context context) {
		super(context);
		this.context = context;
		user=new User(context);
		foot=new ListHead(this.context,null);
		// showFoot uses foot, so foot is built first, and the spinner is already showing before
		// the first page arrives.
		showFoot();
		setOnScrollListener(this);
	}
	
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Both constructors create user and foot.
		user=new User(context);
		foot=new ListHead(this.context,attrs);
		showFoot();
		setOnScrollListener(this);
	}

	
	public void SetListListener(ListListener listener) {
		
		this.listener=listener;
	}
	
	public void SetScollListener(ScollListener ScollListener) {
		this.ScollListener=ScollListener;
	}


	ListHead foot;
	
	
	
	public void showFoot() {
		// Once the final page is in, the spinner is not shown again.
		if(last==true)return;
		
		// hideFoot removes the footer view, so the next call adds it back rather than only making
		// it visible.
		if(this.getFooterViewsCount()==0){
			this.addFooterView(foot);
			
		} else {
			foot.setVisibility(android.view.View.VISIBLE);
		}
		foot.Start();
		
	}
	
	SwipeRefreshLayout refresh;
	public void setRefresh(SwipeRefreshLayout refresh){
		this.refresh=refresh;
	
	}
	
	public void ReLoad() {
		jsons=null;
		array=null;
		jsons=new JSONArray();
		array=new ArrayList();
		// Page raises this to 1, and Page2 then replaces the row list with an empty one before
		// appending.
		page=0;
		reload=true;
		Page();
	}
	
	public void setData(MyAdapter adapter,String url) {
		this.url=url;
		this.adapter=adapter;
		this.setAdapter(adapter);
		array=new ArrayList();
		page=0;
		Page();
	}
	
	public void setData(MyAdapter adapter) {
		this.adapter=adapter;
		this.setAdapter(adapter);
	}
	
	public void setData(MyAdapter adapter,String url,int pageSize) {
		this.url=url;
		this.adapter=adapter;
		this.setAdapter(adapter);
		array=new ArrayList();
		page=0;
		this.pageSize=pageSize;
		Page();
		Log.e("-------","url:"+url);
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		NextCheck();
		
	}
	
	public void Scoll() {
		
		// -1000 is reported whenever the first row is off screen; at the top, the first child's
		// top edge is reported, for example -35 when that row is pushed 35 pixels up.
		int top=-1000;
		if (this.getFirstVisiblePosition() == 0){
	        View topChildView = this.getChildAt(0);
	        top=0;
	        if(topChildView!=null){
	        	 top= topChildView.getTop();
	        }
	    }
		
		
		if(ScollListener!=null) ScollListener.scoll(top);
		
		
	}
	

	boolean first=true;
	boolean last=false;
	boolean lock=true;
	int request=0;
	
	public boolean page_enable=true;
	
	public void NextCheck() {
		Scoll();
		// Each guard stops a load: paging is switched off, page 1 is still loading, no pages are
		// left, or a request is in flight.
		if(page_enable==false)return;
		if(first==true) return;
		if(last==true)return;
		if(lock==true)	return;
		
		
		if(ScrollBottom()){
			showFoot();
			Page();
		}
	}
	
	
	public void Clear() {
		array.clear();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	public void hideFoot() {
		foot.Stop();
		foot.setVisibility(android.view.View.GONE);
		this.removeFooterView(foot);
	}
	
	
	public boolean ScrollBottom() {
		
		boolean is=false;
		
		// getCount includes the footer. With 20 rows plus the footer, count is 21, and a last
		// visible position of 20 gives end 21, which counts as the bottom.
		int count=this.getCount();
		int end=this.getLastVisiblePosition()+1;
	
		
		if(end>=count){
			is=true;
		}
		
		// An empty adapter never counts as the bottom.
		if(adapter.getCount()==0) is=false;
		
	
		
		return is;
	}
	
	

	
	public void Page() {
		page++;
		
	    // lock stays set until the reply is handled, so NextCheck cannot start a second request in
	    // the meantime.
	    lock=true;
	    // Each call takes a new number, and the handler ignores any reply whose number is not the
	    // latest, so after ReLoad an older page still in flight is dropped.
	    final int req=++request;
	    final int p=page;
	    // page and url are copied so the thread uses this call's values even if the fields change
	    // before it runs.
	    final String u=url;
	    	
	    // While page 1 loads, first blocks NextCheck; Page2 clears it.
	    if(page==1){
	    	first=true;
	    } else {
	    	first=false;
	    }
	    
	    new Thread() {
	    	public void run() {
	    			

	    	  		String r=myURL.get2(u+"&page="+p);
	    			MyLog.show(u+"&page="+p);
	    		    // The string "error" from myURL.get2 marks a failed request.
	    		    if(r.equals("error")) {
	    		    	handler.sendMessage(handler.obtainMessage(-1, req, 0));
	        			
	        		} else {
	        			handler.sendMessage(handler.obtainMessage(1, req, 0, r));
	        		}
	    		    
	    		    
	    		    
	    		}
	    	}.start();
		}
	
	
	
	public void Page2() {
		
		MyLog.show("listview:"+"page="+page);
		if(page==1) {
			array=new ArrayList();//清空数据
		}
		
			
		if(refresh!=null)
		refresh.setRefreshing(false);
		
		lock=false;
		first=false;
		
		// A reply under 10 characters counts as no more data: paging stops, and on page 1 the list
		// is emptied. This early return skips listener.finish.
		if(this.response.length()<10){
			last=true;
			hideFoot();
			
			if(page==1){
				Clear();
				
				if(adapter!=null){
					adapter.setArray(array);
				}
				
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
			
			return;
		}
		
		
		
		try {
		    
		    jsons=null;
		    jsons=new JSONArray(response);
		    
		    // A short page ends paging. With pageSize 20, a page of 13 objects sets last, while a
		    // full page of 20 keeps the footer for another load.
		    if(jsons.length()<pageSize||page_enable==false){
		    	last=true;
		    	hideFoot();
		    } else {
		    	last=false;
		    	showFoot();
		    } 
		    
		    for (int i = 0; i <jsons.length(); i++) {
				JSONObject json=jsons.getJSONObject(i);
				array.add(json);
			}
		    
		    
		    adapter.setArray(array);
		    adapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
			// A parse failure shows the exception text; rows appended before it stay in the list.
			MyToast.show(context,e.toString());
			
		}
		
		
		// Tells the listener which page number just finished.
		if(listener!=null){
			listener.finish(page);
		}
		
}
	
	
	

	
	
	
	boolean scroll=true;
	
	public void setScroll(boolean scroll){
		this.scroll=scroll;
		super.invalidate();
	}
	
	//是否能滑动
	@Override  
	public boolean onInterceptTouchEvent(MotionEvent ev) {  
	     if (ev.getAction() == MotionEvent.ACTION_MOVE) {  
	          // When scroll is false, move events are not intercepted, so the list does not take a
	          // drag away from the child view under the finger.
	          if(scroll){
	        	  return super.onInterceptTouchEvent(ev);
	          } else {
	        	  
	        	  return false;
	          }
	     } else {  
	          return super.onInterceptTouchEvent(ev);  
	     }  
	  }  
	
	
	
	
	
	
	public  interface  ListListener {
		public abstract void finish(int p);
	}
	
	
	public  interface  ScollListener {
		public abstract void scoll(int top);
	}
	
	

	
	
	/**
	 * Bound to the looper of the thread that builds the view, so replies from the worker thread
	 * are handled on that thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			// Replies from superseded requests are dropped without touching any state.
			if(msg.arg1!=request)return;
			switch (msg.what) {
			

				case  -1:
				lock=false;
				// Undoing the increment made in Page lets the next scroll retry the same page.
				page--;
				user.NetError();
				if(refresh!=null)
				refresh.setRefreshing(false);
				hideFoot();
				break;
				
				
				case 1: 
					response=(String)msg.obj;
					Page2();	
				break;
				
				
			}
		}

	};
	

	
	
}
