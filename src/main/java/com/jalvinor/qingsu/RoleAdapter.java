/*
 * Shows role rows, each a JSON object with uid, uid2 and nick, and gives each row a delete button
 * and a switch button. Delete asks for confirmation, refuses the main role (uid equal to uid2),
 * removes the row locally and calls the server on a worker thread. Switch asks for confirmation,
 * then calls role/login.jsp on a worker thread and passes the result through a main-thread handler
 * to Login2. Login2 parses the new uid and sid, stops the old role's services and MQTT link,
 * clears its cookies, stores the new ones and restarts MainActivity. The response field carries
 * the reply from the worker thread to Login2.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.list.MyAdapter;
import com.my.Load;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.Cookie;
import tools.User;
import tools.myURL;

public class RoleAdapter extends MyAdapter {

	public Context context;
	User user;
	String response;
	public LayoutInflater inflater;
	public RoleAdapter(Context context) {
		this.context=context;
		this.user=new User(context);
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Reads uid and t from row i before removing it, so a bad index or missing key throws first
	 * and is swallowed with the list unchanged. The row is then removed at once, and the server
	 * call follows on a worker thread as a GET query; the params map is built but not sent.
	 */
	public void Del(int i){
		try {
			final String sid = user.getSID();
			JSONObject obj = array.get(i);
			final String uid2 = obj.getString("uid");
			final String time = obj.getString("t");
			array.remove(i);
			notifyDataSetChanged();
			new Thread(){
				public void run(){
					Map<String, String> params = new HashMap<String, String>();
					params.put("sid", sid);
					params.put("uid2", uid2);
					params.put("time", time);
					String url = context.getString(R.string.server)+"home/calls.del.jsp";
					String url2 = url+"?sid="+sid+"&uid2="+uid2+"&time="+time;
					Log.e("--", url);
					myURL.get(url2);
					user.Log(url2);
				}
			}.start();
		} catch (Exception e) {
		}
	}

	/**
	 * A missing key stops the reads at that point, so that field and any later ones stay empty
	 * strings; for example, a row without uid2 shows an empty nick.
	 */
	public View getView(int i, View convertView, ViewGroup parent) {		

		Cache cache = null;
		JSONObject obj;
        String uid="";
        String uid2="";
        String nick="";
        try {
            obj=array.get(i);
            uid=obj.getString("uid");
            uid2=obj.getString("uid2");
            nick=obj.getString("nick");
        }catch (JSONException e) {
        }

		// Recycles row views: the Cache is stored as the view's tag so findViewById runs only when
		// a row is first inflated.
		if (convertView == null){
			cache = new Cache();
			
			convertView = inflater.inflate(R.layout.role_item, parent,false);  	
	
			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.btn_del = (TextView) convertView.findViewById(R.id.btn_del);
			cache.btn_login = (TextView) convertView.findViewById(R.id.btn_login);

			convertView.setTag(cache);
		}
		else{
			cache = (Cache) convertView.getTag();
		}
		
		// The row position is stored on each button so the shared listeners can find their row in
		// array.
		cache.btn_login.setTag(i);
		cache.btn_del.setTag(i);
		cache.nick.setText(nick);
		cache.btn_login.setOnClickListener(login_click);
		cache.btn_del.setOnClickListener(del_click);

		return convertView;
	}
	
	private final class Cache {
		public TextView nick;
		public TextView btn_login;
		public TextView btn_del;
	}

	//-------------------------
	private View.OnClickListener del_click=new View.OnClickListener(){
		public void onClick(View v){
			String uid="";
			String uid2="";
			String nick="";
			// The position comes from the tag set in getView.
			int i=Integer.parseInt(v.getTag().toString());
			try {
				JSONObject obj = array.get(i);
				uid=obj.getString("uid");
				uid2=obj.getString("uid2");
				nick=obj.getString("nick");
			} catch (JSONException e) {
			}
			// The main role is the row whose uid equals its uid2; it cannot be deleted.
			if(uid.equals(uid2)){
				Alert.show(context,"主角色不能删除");
			}else{
				DelAsk(i,uid2,nick);
			}
			
		}
	};

	private View.OnClickListener login_click=new View.OnClickListener(){
		public void onClick(View v){
			String uid="";
			String uid2="";
			String nick="";
			int i=Integer.parseInt(v.getTag().toString());
			JSONObject obj;
			try {
				obj = array.get(i);
				uid=obj.getString("uid");
				uid2=obj.getString("uid2");
				nick=obj.getString("nick");
			} catch (JSONException e) {
			}
			// The role is switched by uid2, not uid.
			LoginAsk(uid2,nick);
		}
	};

	/**
	 * id is the row position at the time of the click; after confirmation the server delete starts
	 * and that row is removed locally.
	 */
	public void DelAsk(final int id,final String uid2,final String nick){
		MsgDialog dialog=new MsgDialog(context,"","确定要删除账号"+nick+"吗？","","取消","确定");
		dialog.listener = new MsgDialog.MsgDialogListener(){
			public void Select(String str){
				if(str.equals("ok")){
					Del(uid2);
					array.remove(id);
					notifyDataSetChanged();
				}
			}
		};
		dialog.show();
	}

	// 删除角色
	public void Del(final String uid2){
		new Thread(){
			public void run(){
				Map<String, String> params = new HashMap<String, String>();
				// Fire-and-forget: the reply is not checked, so the row stays removed even if the
				// server refuses.
				String url = context.getString(R.string.server)+"role/del.jsp?uid="+uid2+"&sid="+user.getSID();
				String response = myURL.get(url);
			}
		}.start();
	}
	
	//-------------------------
	
	static final int LOGIN =1;
	
	/**
	 * Filled on the calling thread in Login before the worker thread reads it.
	 */
	String aid = "";
	
	public void LoginAsk(final String uid2,final String nick){

		MsgDialog dialog=new MsgDialog(context,"","确定要切换到账号"+nick+"吗？","","取消","确定");
		dialog.listener = new MsgDialog.MsgDialogListener(){
			public void Select(String str){
				if(str.equals("ok")){
					// The loading indicator stays up until the handler closes it, on either
					// failure or success.
					Load.show(context);
					Login(uid2);
				}
			}
		};
		dialog.show();
		
	}

	public void Login(final String uid2){
		aid = this.user.getAid();
		new Thread(){
			public void run(){
				Map<String, String> params = new HashMap<String, String>();
				String url = context.getString(R.string.server)+"role/login.jsp?uid="+uid2+"&aid="+aid;
				// Kept in a field for Login2. An "error" reply only closes the loading indicator,
				// with no message.
				response = myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(LOGIN);
				}
			}
		}.start();
	}

	/**
	 * Created with the no-argument constructor, so it runs on the thread that built the adapter,
	 * which is where Login2 touches views and starts activities.
	 */
	Handler handler=new Handler(){
	    public void handleMessage(Message msg){
	    	if(msg.what==LOGIN){
	    		Login2();
	    	}else if(msg.what==-1){
	    		Load.close();
	    	}
	    }
	};
	
	/**
	 * The old role's services, MQTT link and per-role cookies are cleared before the new uid and
	 * sid are stored. The reply is parsed before anything is cleared, and any exception here stops
	 * the switch with an alert.
	 */
	public void Login2(){
		Load.close();
		try{
			JSONObject obj=new JSONObject(response);
			String uid=obj.getString("uid");
			String sid=obj.getString("sid");
			ServiceUtils.getInstance(context).ForceStopAllService();
			user.setCookie("role",null);
			user.setCookie("gender",null);
			user.setCookie("new_letter",null);
			Mqtt.getInstance(context).close();
			user.setCookie("uid",uid);
			// The restart runs only in the completion callback of this write, after the new sid
			// has been stored.
			user.setCookie("sid",sid,new Cookie.CookieListener(){
				public void complete(){
					// Any running MainPage instance is finished before the new MainActivity opens
					// on the home page.
					if(MainPage.MainPage!=null)MainPage.MainPage.finish();
					Intent intent = new Intent(context, MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("page", "home");
					intent.putExtras(bundle);
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
					((Activity)context).finish();
					// MQTT is checked again only after the switch has been handed over to the new
					// activity.
					ServiceUtils.getInstance(context).MqttCheck();
				}
			});
		}catch(Exception e){
			// Reached on a malformed reply or on any exception from the clean-up calls above.
			Alert.show(context,"切换失败");
		}
	}
	
	
}
