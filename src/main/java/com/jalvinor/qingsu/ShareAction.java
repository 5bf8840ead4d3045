/*
 * Runs the follow-up to a finished share, using settings read from static fields that callers must
 * set before calling Do. The "unlock" action only creates a User. The "coin" and "income" actions
 * call the reward endpoint on a worker thread, then the main handler shows the returned text in a
 * dialog or reports a network error.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dialog.MsgDialog;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class ShareAction {
	public static Context context;
	User user;
	public static String action,amount,pf;
	public static String t_lock="";
	String response="";
	static final int REWARD=1;
	Handler handler=new Handler()
	{
	    public void handleMessage(Message msg)
	    {    
	    	switch(msg.what)
	    	{
	    	case -1:user.NetError();break;
	    	case REWARD:Reward2();break;
	    	}
	    }
	};
	
	public void Do()
	{
		// action must be non-null here. Both checks are separate ifs, and a value matching neither
		// does nothing.
		if(action.equals("unlock"))//解锁不需要网络
		{
			UnLock();//解锁
		}
		
		if(action.equals("coin") || action.equals("income"))//收益
		{
			Reward();
		}
	}
	
	public void Reward()//获得红包
	{
		user=new User(context);
		String uid=user.getUID2();
		
		// uid, action, amount and pf go into the query string exactly as stored.
		String url=context.getString(R.string.server)+"share/red.add.jsp?uid="+uid+"&action="+action+"&amount="+amount+"&pf="+pf;
		user.Log(url);
		
		new Thread()
        {
            public void run()
            {            
            	response=myURL.get(url);
            	
            	// An "error" body goes to code -1, which triggers user.NetError; anything else is
            	// parsed in Reward2.
            	if(response.equals("error")){handler.sendEmptyMessage(-1);}
            	else{handler.sendEmptyMessage(REWARD);}
            }
        }.start();
		
	}
	
	public void UnLock()
	{
		user=new User(context);//对象
	}
	
	public void Reward2()
	{
		if(context==null){return;}
		
		String text="";
		try {
			JSONObject  jsonObj = new JSONObject(response);
			
			text=jsonObj.getString("text");
		} catch (JSONException e) {text="";}
		
		// With a missing text key or bad JSON, text stays empty and no dialog is shown.
		if(!text.equals(""))
		{
			MsgDialog.MsgDialogListener listener;
			MsgDialog dialog;
			dialog=new MsgDialog(context,"",text,"","","确定");
	    	listener= new MsgDialog.MsgDialogListener()
	        {
	            @Override
	            public void Select(String value)
	            {
	            	if(value.equals("ok"))
	            	{
	            		
	            	}
	            }
	        };
	        dialog.listener = listener;dialog.show();
		}
	}
}
