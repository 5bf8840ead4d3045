/*
 * Reports to the server that this user opened another user's page and, when the server answers
 * with notify "yes", sends the visited user a "visit" notification. `Visit()` ignores self-visits
 * and runs the GET on a worker thread. It then passes the visited id and response to `handler`,
 * which stores them in shared fields and calls `Visit2()` to parse the viewer's profile and build
 * the notification. One shared instance is used through `getInstance()`.
 */
package com.ralvatia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalvinor.qingsu.R;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.User;
import tools.myURL;

public class MsgVisit {
	final static int VISIT=1;
	private static MsgVisit instance;
	
    Context context;
    User user;
    
    String uid;
    String myuid;
    String response="";
    String mynick="";
    String myhead="";
    String notify="";
    
    Handler handler=new Handler(){
    	public void handleMessage(Message msg){
    		if(msg.what==VISIT){
    			// `msg.obj` carries `{visited uid, response body}`, packed by the worker thread.
    			String[] args=(String[])msg.obj;
    			MsgVisit.this.uid=args[0];
    			response=args[1];
    			Visit2();
    		}
    	}
    };

	public MsgVisit(Context context){
		this.context=context;
		this.user=new User(context);
	}
	
	public void Visit(final String uid,final String myuid){
		if(uid.equals(myuid)) return;
		this.uid=uid;
		this.myuid=myuid;
		new Thread(){
			public void run(){
				String url=context.getString(R.string.server)+"user/visit.jsp?uid="+uid+"&myuid="+myuid;
				MyLog.show(url);
				String res=myURL.get(url);

				if(res.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.obtainMessage(VISIT, new String[]{uid, res}).sendToTarget();
				}
			}
		}.start();
	}
	
	public void Visit2(){
		try {
			// A parse failure leaves the previous values of these fields in place. A head path
			// without "http" is made absolute with the image server prefix.
			JSONObject json=new JSONObject(response);
			myuid=json.getString("uid");
			mynick=json.getString("nick");
			myhead=json.getString("head");
			notify=json.getString("notify");
	        if(myhead.indexOf("http")==-1){
	        	myhead=context.getString(R.string.server_img)+myhead;
	        }
		} catch (JSONException e) {}
		// The current time in milliseconds serves as the notification's message id.
		String time=System.currentTimeMillis()+"";
		
		if(notify.equals("yes")){
			// Deep link of the form "class?query" pointing the visited user back to a chat with
			// the viewer.
			String data="com.ralvatia.MsgActivity?uid="+myuid;
			Notify.getInstance(context).send(myuid, uid, mynick, myhead, "visit", "正在访问您的页面", data, time);		
		}
	}

	
	//-----------------------------------------------------------------------------
	public static MsgVisit getInstance(Context context){
		// Lazily creates the singleton; later calls keep the context from the first call.
		if(instance==null){
			synchronized(MsgVisit.class){
				instance=new MsgVisit(context);
			}
		}
		return instance;
	}

}
