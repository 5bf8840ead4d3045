/*
 * Shows picture rows held in the inherited array of JSON objects. Each cell shows "text/num" and
 * loads a server page for the row's picture URL into a WebView. A tap opens UserActivity for the
 * row's uid. A long press offers a one-item menu whose "delete" choice removes the row locally and
 * then sends a delete request from a background thread.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.list.MyAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class PicAdapter extends MyAdapter
{
	public Context context;			//主人窗口
	public LayoutInflater inflater;  //布局Inflater
	User user;
	
	int yellow = 0;
	int grey = 0;
	
	//构造函数
	public PicAdapter(Context context)
	{
		this.context = context;
		user = new User(context);
		inflater = LayoutInflater.from(context);
		
		// Both colours are resolved once from resources when the adapter is built.
		yellow = context.getResources().getColor(R.color.yellow);
		grey = context.getResources().getColor(R.color.grey);
	}
	
	@Override
	public void Click(int position){
	    // Any exception here, such as a missing uid, is swallowed and no screen opens.
	    try{
	    	JSONObject object = array.get(position);
    		final String uid = object.getString("uid");
	    		
    	    Intent intent=new Intent(context, UserActivity.class);
    	    Bundle bundle=new Bundle();
    		
    		bundle.putString("uid", uid);
    		    		
    		intent.putExtras(bundle);
    	    context.startActivity(intent);
    	    
    	    //灰入动画
		    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    	}
        catch(Exception ex){}
	}
	
	@Override
	//长按
	public void LongClick(final int position){
		
		//1.创建dlg
		final ListDialog dialog=new ListDialog(context);
		dialog.show();
		dialog.listener=new ListDialog.ListDialogListener(){
			public void Select(String id,String text){
				//关闭弹窗
				dialog.dismiss();
				
				// Only the "delete" id acts; the dialog is dismissed for any choice.
				if (id.equals("delete")){
					Del(position);
				}
			}
		};
		dialog.setTitle("none");
		
		//2.菜单JSON		
        JSONArray array = new JSONArray();
        
        // The menu is a single entry whose id is "delete"; org.json accepts the single-quoted
        // form.
        try {array = new JSONArray("[{'id':'delete','value':'删除该记录'}]");} 
        catch (JSONException e) { e.printStackTrace(); }
        
        dialog.SetJSON(array);
	}
	
	
	//删除记录
	public void Del(int position){
		try{
			//获取参数
			final String sid = user.getSID();
	    	JSONObject object = array.get(position);
    		final String uid2 = object.getString("uid");
    		final String time = object.getString("t");
		    	
    		//列表中删除对象
    		array.remove(position);
    		// The row disappears and the list redraws before the request is sent, so the UI
    		// neither waits for the server nor restores the row if the request fails.
    		this.notifyDataSetChanged();
			//通信
			new Thread( ) {
		        public void run() { 
		        	Map<String,String> post =new HashMap<String,String>();	
		        	post.put("sid",sid);
		        	post.put("uid2",uid2);
		        	post.put("time",time);
		        	
		        	String web = context.getString(R.string.server)+"home/calls.del.jsp";
		    		// sid, uid2 and time are joined into the GET query without encoding.
		    		String url = web+"?sid="+sid+"&uid2="+uid2+"&time="+time;
		    		myURL.get(url);		    		
		    		// The logged URL leaves out sid.
		    		user.Log(web+"?uid2="+uid2+"&time="+time);
		        }
		    }.start(); 
	    }
	    catch(Exception ex){}
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		Cache cache ;	
		
		String url = "";
		String text = "";
		// Defaults stay for keys after a missing one, since the reads stop at the first
		// JSONException; a row lacking text shows "/0".
		int num = 0;
		
		try{
			JSONObject object = array.get(position);
		   
			url = object.getString("url");
			
			text = object.getString("text");
			num = object.getInt("num");
		}
		catch(JSONException ex){}
		

		//不存在则创建
		if (convertView == null)
		{
			// A new cell caches its child views in a Cache tag, so reused cells skip findViewById.
			cache = new Cache();

			//通过xml布局的描述来实例化一个view对象
			convertView = inflater.inflate(R.layout.pic_item, parent, false);

			cache.img = (ImageView)convertView.findViewById(R.id.img);
			cache.text = (TextView)convertView.findViewById(R.id.text);
			
			cache.webview = (WebView) convertView.findViewById(R.id.webview);// 获取WebView
			
			//缓存
			convertView.setTag(cache);
		}
		else
		{
			// Reused cells get the cached views back, and every field is overwritten below.
			cache = (Cache)convertView.getTag();
		}
		
		//text
		cache.text.setText(text+"/"+num);
		
		//gif
		cache.webview.loadUrl(context.getString(R.string.server)+"pic/pic.jsp?url="+Uri.encode(url));
	
		//返回View对象
		return convertView;
	}
	
	//View相关参数
	private final class Cache
	{
		public ImageView img;
		public TextView text;
		
		WebView webview; 
	}
	
	
}
