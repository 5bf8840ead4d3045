/*
 * Binds block-list rows (uid, head, nick) from the inherited array of JSONObject to black_item
 * views and handles taps on them. Tapping a row opens that user's UserActivity. The remove button
 * asks for confirmation first. It then drops the row from the list at once and calls
 * talk/black.del.jsp with the current uid and the blocked uid on a background thread whose reply
 * is not read.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class TalkBlackAdapter extends MyAdapter {
	
	public Context context;
	public LayoutInflater inflater;

	User user;
	
	public TalkBlackAdapter(Context context) {
        this.context = context;
        user = new User(context);
        inflater = LayoutInflater.from(context);
    }
	
	/*********************************Click***************************/
	@Override
	public void Click(int position){
		// Row positions run one ahead of array indices, so position 0 is skipped and position 3
		// opens the user in array[2].
		if( position < 1) {
			return;
		}
		try{
			String uid = this.array.get(position-1).getString("uid");
			Intent intent = new Intent(this.context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			this.context.startActivity(intent);
			((Activity) this.context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}catch(Exception e){}
	}

	/*********************************view***************************************/
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Missing keys leave the empty defaults, so such a row shows a blank name and the
    	// placeholder image.
    	JSONObject json;
    	String uid="";
    	String head="";
    	String nick="";
    	try {
			json = this.array.get(position);
			uid = json.getString("uid");
			head = json.getString("head");
			nick = json.getString("nick");
		} catch (JSONException e1) {}
            
        Cache cache;
        
        // A view is inflated only when convertView is null; its child views are looked up once and
        // kept in a Cache stored as the view's tag.
        if (convertView == null) {
	    	convertView = this.inflater.inflate(R.layout.black_item, parent,false);
	    	cache = new Cache();
	    	
	    	cache.head = (RoundImageView)convertView.findViewById(R.id.head);
	    	
	        cache.nick=(TextView)convertView.findViewById(R.id.nick);
	        cache.btn_del=(Button)convertView.findViewById(R.id.btn_del);

	        convertView.setTag(cache);
        } else {
        	cache = (Cache) convertView.getTag();
        }
        
        //赋值 
        Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
        
        cache.nick.setText(nick);
        
        // The button carries the uid in its content description and the row index in its tag; the
        // shared click listener reads both back.
        cache.btn_del.setContentDescription(uid);
        cache.btn_del.setTag(position);
        
        cache.btn_del.setOnClickListener(this.click);
        return convertView;
    }
	
	//通用监听
    private View.OnClickListener click = new View.OnClickListener() {
	    public void onClick(View view) {
	    	String uid = (String)view.getContentDescription();
	    	
	    	switch(view.getId()) {
	    		case R.id.head:
	    		case R.id.nick:
	    			TalkBlackAdapter.this.SeeUser(uid);
	    			//继续执行删除
	    		case R.id.btn_del:
	    			// The tag was set to the row position in getView, so the cast to Integer holds
	    			// for the remove button.
	    			int p = (Integer)view.getTag();
	    			TalkBlackAdapter.this.Del(p,uid);
	    			break;
	        }
	       
	       
	    }
    };
    /**
     * Does nothing without a context; otherwise Del2 runs only when the dialog reports "ok".
     */
    public void Del(final int p,final String uid){
		if( this.context == null ) return ;
		MsgDialog dialog=new MsgDialog(
				this.context,
				"温馨提示", 
				"确定移除吗？", 
				"取消", 
				"确定");
		dialog.listener=new MsgDialog.MsgDialogListener(){
			public void Select(String button){
				if( button.equals("ok") ){
					Del2(p,uid);
				}
			}
		};
		dialog.show();
	}
    
    /**
     * The row is removed before the request is sent, and the reply is not checked.
     */
    public void Del2(int p,String uid){
    	this.array.remove(p);
		this.notifyDataSetChanged();
		
		String uid1 = this.user.getUID();
		final String url = this.context.getString(R.string.server) + "talk/black.del.jsp?uid="+uid1+"&uid2="+uid;
    	new Thread() {
    		public void run() {
        		myURL.get(url);
        	}
        }.start();
    	
    }
    
    /**
     * The context must be an Activity, because it is cast to one for the open transition.
     */
    public void SeeUser(String uid){
    	Intent intent = new Intent(this.context, UserActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid);
		intent.putExtras(bundle);
		this.context.startActivity(intent);
		((Activity) this.context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	
	/**
     * 视图缓存，减少findViewById的次数
     * 创建内部类
     * */
    private final class Cache {
	    public RoundImageView head;
    	public TextView nick;
	    Button btn_del;
    }
}
