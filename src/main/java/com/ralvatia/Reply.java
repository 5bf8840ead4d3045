/*
 * Queues outgoing message strings and sends them one at a time as GET requests to the server's
 * msg/reply.jsp, then broadcasts each JSON reply over EventBus. add appends and calls check, which
 * starts Act only when the queue is non-empty and no request is in flight. Act reads the queue
 * head on the calling thread and fetches it on a new thread. The handler then clears run and
 * passes successful fetches to Act2. Act2 copies pay_mode, callid and chat_second into fields the
 * next request sends back, removes the head on a JSON reply and calls Act for the next item.
 */
package com.ralvatia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.set.Rom;
import com.jalvinor.qingsu.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class Reply {
	static final int REPLY=1;
	Context context;
	/**
	 * FIFO of query-string fragments. The head is removed only after a JSON reply for it arrives.
	 */
	public ArrayList list;
	/**
	 * True while a request is in flight. Act sets it and the handler clears it.
	 */
	public boolean run;
	public String state;
	private static Reply instance = null; 
	String response="";
	
	public String pay_mode="free",callid="",chat_second="";
	public String role1,role2;
	
	public void setCallid(String i){
		callid=i;
	}
	public void setPayMode(String b){
		pay_mode=b;
	}
	
	User user;
	public Reply(Context c){
		context=c;
		list=new ArrayList();
		run=false;
		state="free";
		
		user=new User(c);
	}
	public void check(){ 
		if(list==null)return;
		if(list.size()==0)return;
		if(run)return;
		Act();
	}
	
	/**
	 * Creates the shared instance on the first call with that context. Later calls return it and
	 * ignore c.
	 */
	public static Reply getInstance(Context c) {
        if (instance == null) {  
            synchronized (Reply.class) {
                instance = new Reply(c);  
            }
        }    
        return instance;  
    }  
	public void add(String s){
		list.add(s);
		Log.e("--", "msg-reply:"+s);
		check();
	}
	
	int version_code=0;
	public void getVersion(){
		try{
			PackageManager manager;
			manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		    version_code = info.versionCode;
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * Refreshes version_code, then sends the head as the start of the query string with the role,
	 * session and device fields appended. If the head is null, content keeps its previous value.
	 */
	public void Act(){
        getVersion();

		try{
            state="run";

			if(list==null)return;
            if(list.size()<1)return;
            if(list.get(0)!=null)content=list.get(0).toString();
            run=true;
			new Thread(){
                public void run() {
                    String url = context.getString(R.string.server) + "msg/reply.jsp?" + content;
                    url += "&role1=" + role1 + "&role2=" + role2;
                    url += "&pay_mode=" + pay_mode + "&callid=" + callid + "&chat_second=" + chat_second
                            + "&version_code=" + version_code + "&aid="
                            + user.getAid() + "&oaid=" + user.getCookie2("oaid") + "&fid=" + user.getFID()
                            + "&product=" + android.os.Build.PRODUCT;
                    url += "&rom=" + new Rom().rom + "&battery=" + user.getBattery() + "&volume=" + user.getVolume();
                    MyLog.show(url);
                    response = myURL.get(url);
                    // A response of exactly "error" posts -1. The handler then only clears run, so
                    // the head stays queued for the next add.
                    if (response.equals("error")) {
                        handler.sendEmptyMessage(-1);
                    } else {
                        handler.sendEmptyMessage(REPLY);
                    }
                }
            }.start();
		}
		catch(Exception e){
			MyToast.show(context, "Reply-Error:"+e.toString());
		}
	}
	String content="";
	/**
	 * Runs on the handler's thread. A missing key makes getString throw, so fields read before it
	 * keep their new values and later ones keep their old values; for example, a reply with
	 * pay_mode but no callid updates only pay_mode. A reply that is not a JSON object leaves the
	 * head in place, and the closing Act sends it again.
	 */
	public void Act2(){
		Log.e("--", "msg:"+response);
        state="free";
		if(isOK(response)){
            try{
                JSONObject jsonobject = new JSONObject(response);
                pay_mode=jsonobject.getString("pay_mode");
                callid=jsonobject.getString("callid");
                chat_second=jsonobject.getString("chat_second");
            }
            catch(Exception e){}
            if(list!=null)if(list.size()>0)list.remove(0);
            EventBus.getDefault().post(response);
			MyLog.show("Act2:"+response);
		}
        Act();
	}
	
	/**
	 * Built with the default constructor, so it delivers on the looper of the thread that
	 * constructed Reply. run is cleared for every message, and only REPLY goes on to Act2.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			run=false;
			if(msg.what==REPLY)Act2();
		}
	};
	
	/**
	 * True only when s parses as a JSON object. The initial empty response gives false.
	 */
	public boolean isOK(String s){
		boolean b=false;
		try{
			JSONObject jsonobject = new JSONObject(s);
			b=true;
		}
		catch(JSONException e){}
		return b;
	}
}
