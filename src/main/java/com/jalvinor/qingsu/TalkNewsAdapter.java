/*
 * Shows notification rows held as JSON objects in the inherited array, binding each one to a
 * recycled row layout and wiring its taps. Tapping a row marks it read locally, reports the read
 * to the server on a background thread and opens the talk screen with ids taken from the row's
 * remark. A long press offers delete, mark read or mark all read. The network threads never touch
 * views; they post READ or NEW to the handler, which runs on the thread that created the adapter.
 * The row position and user id reach the shared listeners through view content descriptions.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.Refresh;
import tools.User;
import tools.myURL;

public class TalkNewsAdapter extends MyAdapter {
    public LayoutInflater inflater; 
	public Context context;
	public JSONArray jsons;	 
	/**
	 * Message codes for the handler: READ follows the server-side mark-all-read, and NEW follows
	 * each single delete or read request.
	 */
	static final int READ=1;
	static final int NEW=2;
	public User user;
	/**
	 * Session id appended to every NewsAct request and masked in its log line.
	 */
	public String sid;
	/**
	 * Used by AllRead; getView and user_click declare their own local uid that hides this field.
	 */
	String uid;
	public TalkNewsAdapter(Context context) {		
		inflater = LayoutInflater.from(context);		
		this.context=context;
		user=new User(context);
		sid=user.getSID2();
		uid=user.getUID2();
	}
	/**
	 * View holder stored as the row's tag. itemBg keeps the item label's inflated background so
	 * that a recycled row which had a coloured style can be restored.
	 */
	private final class Cache {
		public TextView nick,content,item;
		public TextView time;
		public RoundImageView head;
		public Drawable itemBg;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cache holder = null;
		View v = convertView;
		// Defaults stay in place for any key after a missing one, because the first JSONException
		// ends the try. For example, if "head" is missing, time stays "123" and content stays
		// empty.
		String content="",head="",nick="",uid="",time="123",style="",item="";
		
		
	    try {
	    	JSONObject one = array.get(position);
	    	uid=one.getString("uid");
	    	nick=one.getString("nick");
	    	head=one.getString("head");
	    	time=one.getString("time");
	    	content=one.getString("content");
    		// Content arrives URL-encoded, so "+" becomes a space and %XX sequences are read as
    		// UTF-8 bytes.
    		content=URLDecoder.decode(content,"UTF-8");	    		    		
	    		
	    		String id=one.getString("id");
	    		String state=one.getString("state");
	    		item=one.getString("item_text");
	    		style=one.getString("item_style");
	    }		
		catch (JSONException e2) {
		}
	    catch (UnsupportedEncodingException e) { }	
	    
		if (v == null) {
			holder = new Cache();
			v = inflater.inflate(R.layout.talk_news_item, parent, false);
			holder.nick = (TextView) v.findViewById(R.id.nick);		
			holder.head =  (RoundImageView)v.findViewById(R.id.head);	
			holder.content = (TextView) v.findViewById(R.id.content);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.item = (TextView) v.findViewById(R.id.item);
			holder.itemBg = holder.item.getBackground();
			v.setTag(holder);
		} else
			holder = (Cache) v.getTag();
		
		// The shared user_click listener reads the uid back from these descriptions.
		holder.nick.setContentDescription(uid);
		holder.head.setContentDescription(uid);
		holder.nick.setOnClickListener(user_click);
		holder.head.setOnClickListener(user_click);
		
		Glide.with(context) 
		.load(head) 
		.placeholder(R.drawable.empty_circle)
		.into(holder.head);   
			
		
		holder.nick.setText(nick);
		holder.time.setText(time);
		holder.content.setText(content);
		// The position is stored as text so that the shared click and long-click listeners can
		// parse it back and find the row in array.
		v.setContentDescription(position+"");	
		v.setOnClickListener(clickListener);
		v.setOnLongClickListener(longClickListener);
		holder.item.setText(item);
		// Only these three styles change the background; any other value restores the item's
		// original background.
		if(style.equals("grey"))holder.item.setBackgroundResource(R.drawable.bg_grey);
		else if(style.equals("red"))holder.item.setBackgroundResource(R.drawable.bg_red);
		else if(style.equals("green"))holder.item.setBackgroundResource(R.drawable.bg_green);
		else holder.item.setBackgroundDrawable(holder.itemBg);
		return v;

	}	
	View.OnClickListener clickListener=new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	String state = "";
	    	String talk_id = "";
	    	String news_id="";
	    	String answer_id="";
      		int position=Integer.parseInt(v.getContentDescription().toString());
	    	try {
	    		JSONObject one=array.get(position);
	    		news_id=one.getString("id");
	    		String remark=one.getString("remark");
	    		// remark holds comma-separated values: index 1 is the talk id, index 2 the answer id
	    		String c[]=remark.split(",");
	    		talk_id=c[1];
	    		answer_id=c[2];
	    		// The state is flipped locally so the row redraws as read without waiting for the
	    		// server.
	    		one.put("state","read");
	    		notifyDataSetChanged();
	    	} catch (JSONException e2) {
	    		MyToast.show(context,e2.toString());
	    	}
	    		// Called even after a JSONException, in which case news_id is still empty.
	    		NewsAct(news_id,"read");
		    
		    Intent intent = new Intent(context, TalkActivity.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("talk_id", talk_id);
		    bundle.putString("answer_id", answer_id);
		    intent.putExtras(bundle);	 
		    context.startActivity(intent);	    
		    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);

		}
	};
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
	    	// Declared final so the dialog callback can use it after onLongClick returns.
	    	final int position=Integer.parseInt(v.getContentDescription().toString());
	    	final ListDialog d=new ListDialog(context);
	    	d.show();	    
	    	d.listener=new ListDialog.ListDialogListener() {			
				@Override
				public void Select(String id, String value) {
					d.dismiss();
					try {
			    		JSONObject one=array.get(position);
			    		// The ids compared here match the option ids in the JSON built below.
			    		if(id.equals("allread"))AskAllRead();
			    		if(id.equals("del")){
			    			// The row is removed before the request, but one still refers to the
			    			// removed object, so its id can still be read.
			    			array.remove(position);	
			    			NewsAct(one.getString("id"),"del");
			    		}
			    		if(id.equals("read")){
			    			NewsAct(one.getString("id"),"read");
			    			one.put("state", "read");
			    		}
			    		notifyDataSetChanged();
					} catch (JSONException e) { }					
				}
			};
			d.setTitle("none");
			 // This local list holds only the dialog's three options and hides the inherited array
			 // inside this method.
			 JSONArray array=new JSONArray();
				try {
					array = new JSONArray("[" +
							 "{'id':'del','value':'删除记录'}," +	
							 "{'id':'read','value':'标记已读'}," +
							 "{'id':'allread','value':'全部已读'}" +
							 "]");
				} catch (JSONException e) {	 e.printStackTrace();		}
        
				d.SetJSON(array);
	    	return true;
	    }
	};
	/**
	 * Sends a GET for a single notification action on a new thread and ignores the response text.
	 * It then posts NEW so that Refresh runs on the handler's thread instead of the worker thread.
	 */
	public void NewsAct(final String id,final String  act){
		try{
		new Thread(){		
			public void run(){
				String url=context.getString(R.string.server)+"talk/news.act.jsp";
				url=url+"?id="+id+"&act="+act+"&sid="+sid;
				String s=myURL.get(url);
				handler.sendEmptyMessage(NEW);
				Log.e("--","myurl"+url.replace("&sid="+sid,"&sid=***"));
			}
		}.start();
		}	catch(Exception e){}
	}
	
	 /**
	  * Bound to the looper of the thread that creates the adapter, so the worker threads can
	  * trigger UI updates through it.
	  */
	 Handler handler = new Handler() {
		 public void handleMessage(Message msg) { 
			switch (msg.what) {	
			case READ:
				AllRead2();
				break;
			case NEW:
				Refresh.getInstance(context).New();
				break;
			}
	    }
	 };
		
	 /**
	  * Opens the profile for the uid stored in the tapped view's description. A uid of "0" shows a
	  * toast instead of opening the profile.
	  */
	 private View.OnClickListener user_click = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	String uid=(String)v.getContentDescription ();
			Intent intent = new Intent(context, UserActivity.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("uid", uid);		    
		    intent.putExtras(bundle);	
		    if(uid.equals("0")){
		    	MyToast.show(context,"对方匿名发布");
		    }
		    else{
		    context.startActivity(intent);}
		    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		    
		    }
		};
		
		/**
		 * Runs after the server confirms mark-all-read: it refreshes the counter, sets every row's
		 * state to "read" and redraws.
		 */
		public void AllRead2(){
			
			Refresh.getInstance(context).New();
			for(int i=0;i<array.size();i++){
				try {
					array.get(i).put("state","read");
				} catch (JSONException e) { }
			notifyDataSetChanged();
			}
		}
		
		/**
		 * The t parameter gives each request a distinct URL. READ is posted once the request
		 * returns, whatever the response is.
		 */
		public void AllRead(){
			new Thread(){		
				public void run(){
					String url=context.getString(R.string.server)+"talk/news.read.jsp?uid="+uid+"&t="+System.currentTimeMillis();
					String s=myURL.get(url);
					handler.sendEmptyMessage(READ);
				}
			}.start();
	}	

		/**
		 * Asks for confirmation first; only the "ok" action starts AllRead.
		 */
		public void  AskAllRead() {
			MsgDialog dialog=new MsgDialog(context,"温馨提示","确定要全部已读吗","","取消","确定");
			dialog.listener = new MsgDialog.MsgDialogListener() {				
				@Override
				public void Select(String action) {
					if(action.equals("ok"))AllRead();
				}
			};
			dialog.show();
		}
};
