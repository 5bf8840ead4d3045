/*
 * Drives the chat status area for one conversation partner, `uid2`: it polls whether the partner
 * is online, reads reply JSON and per-second timer JSON, and updates the state, timer, button and
 * hint views. `Reply()` stores role, busy flags, callid and chat seconds, and registers the chat
 * with `MsgTime`. Timer ticks then come back through `MsgTime()`, which shows the chat clock,
 * balance warnings and idle-timeout prompts through `topLog`. Background threads write the shared
 * `response` field and pass control back through `handler`. Delayed work is scheduled on
 * `handler2` through `Run()`. `uid2` and `msgActivity` are public and assigned from outside, and
 * the code dereferences them without checks.
 */
package com.ralvatia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.jalvinor.qingsu.PayActivity;
import com.jalvinor.qingsu.R;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class MsgView {
	public Context context;
	TopLog topLog;
	public MsgListView listview;
	public MsgActivity msgActivity;
	MsgUtils msgUtils;
	MsgTime msgTime;
	User user;

	public View c_online;
	public TextView c_state;
	public TextView c_second;
	public TextView c_time;
	public TextView c_btn;
	public TextView c_text;
	public TextView c_btn2;
	public EditText c_edit;
	public View btn_call;
	
	final static int ACT=1;
	/**
	 * Message code the online-poll thread sends to `handler` on success; the code -1 reports a
	 * network error instead.
	 */
	final static int ONLINE=2;

    String myhead;
    String price;
    public String uid2;
    String uid;
    String nick;
    int seconds;
    /**
     * Written by the `Online()` background thread and read by `Online2()` once the handler message
     * arrives.
     */
    String response="";
    
    String content;
	/**
	 * Local chat state: `isEnough()` reads it, and `setState()` and the busy branch of `Reply()`
	 * write it.
	 */
	String state="ready";
    String role;
    
    String online="no";
	String busy="no";
	String busy2="no";
	/**
	 * The idle warning in `MsgTime()` starts at half this value (60 s), and the chat counts as
	 * timed out at the full 120 s.
	 */
	int max_free_second=120;//最大免费聊天时间
	/**
	 * `Finish()` offers the comment prompt only after at least this many chat seconds.
	 */
	public int comment_second=600; //评论秒数 10分钟
	public Handler handler2;
	
	String callid="";
	int chatting_second=0;
	String chatting_time="00:00";
	
	/**
	 * Re-posted every 3 seconds by `Online2()` and `Reply()` while the partner is reported
	 * offline.
	 */
	Runnable runnable_online=new Runnable() {
		public void run() {
			Online();
		}
	};
	
	Runnable runnable_reply=new Runnable() {
		public void run() {
			getReplyFile();
		}
	};
	
	Runnable runnable_file=new Runnable() {
		public void run() {
			msgActivity.getFile();
		}
	};
	
	/**
	 * Second fetch-and-redraw pass, scheduled 2 s after the one made on every fifth chat second.
	 */
	Runnable runnable_refresh=new Runnable() {
		public void run() {
			getReplyFile();
			listview.Refresh();
		}
	};
	
	/**
	 * Created with the constructing thread's looper, so `Online2()` and the error report run
	 * there, not on the worker thread.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			if(msg.what==-1){
				user.NetError();
			}else if(msg.what==ONLINE){
				Online2();
			}
		}
	};
	
	/**
	 * Stores the views, takes this user's id from `User.getUID2()` and routes `TopLog` button
	 * clicks to `Click()`.
	 */
	public MsgView(Context context,MsgListView listview,View c_online,TextView c_state,TextView c_second,TextView c_time,TextView c_btn,TextView c_text,EditText c_edit,View btn_call){
		this.context=context;
		this.listview=listview;
		this.c_online=c_online;
		this.c_state=c_state;
		this.c_second=c_second;
		this.c_time=c_time;
		this.c_btn=c_btn;
		this.c_text=c_text;
		this.c_btn2=c_btn2;
		this.c_edit=c_edit;
		this.btn_call=btn_call;
		
		topLog=new TopLog(context);
		user=new User(context);
		uid=user.getUID2();
		
		View.OnClickListener listener2=new View.OnClickListener() {
			public void onClick(View v) {
				Click(v);
			}
		};
		topLog.setListener(listener2);

	}
	
    
	//读取对方是否在线上，不在线时每隔3秒再读取
	public void Online(){
		// The HTTP GET runs off the UI thread. A body of exactly "error" means failure; any other
		// text is handed to `Online2()` through `handler`.
		new Thread(){
			public void run(){
				String url=context.getString(R.string.server)+"mqtt/online.jsp?uid="+uid2;
				Log.e("--", "url:"+url);
				response=myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(ONLINE);
				}
			}
		}.start();
	}
	
	/**
	 * A response of "no" hides the online mark and re-polls in 3 s. Any other text shows the mark
	 * and ends the polling loop.
	 */
	public void Online2(){
		online=response;
		if(online.equals("no")){
			c_online.setVisibility(View.INVISIBLE);
			Run(runnable_online,3*1000);
		}else{
			c_online.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes a pending copy of the same runnable before posting, so at most one stays queued. For
	 * example, two calls to `Run(runnable_online, 3000)` one second apart leave one callback,
	 * which fires 3 s after the second call.
	 */
	public void Run(Runnable runnable, long time){
		if(handler2!=null){
			handler2.removeCallbacks(runnable);
		}
		getHandler().postDelayed(runnable, time);
	}
	
	public void StopOnline(){
		getHandler().removeCallbacks(runnable_online);
	}
	
	/**
	 * Lazily creates `handler2` on first use, bound to the calling thread's looper.
	 */
	public Handler getHandler(){
		if(handler2==null){
			synchronized(Handler.class){
				handler2=new Handler();
			}
		}
		return handler2;
	}
	
	/**
	 * Balance in seconds, kept locally and in `MsgTime` for `uid2`; the chatting branch compares
	 * it with `chat_second`.
	 */
	public void setSeconds(int s){
		seconds=s;
		MsgTime.getInstance(context).setSeconds(uid2, s);
	}
			
	//计时消息
	public void MsgTime(String msg){
        // Fields missing from the tick JSON keep these defaults ("" and 0), because the parse
        // error is swallowed.
        String state="";
        String uid="";
        int second=0;
        int chat_second=0;
        
        try {
        	JSONObject json=new JSONObject(msg);
            state=json.getString("state");
            uid=json.getString("uid");
            second=json.getInt("second");
            chat_second=json.getInt("chat_second");
        } catch (JSONException e1) {}

		// Re-polls the online state on seconds 0, 20, 40, and so on, before the partner filter
		// below, so ticks for any conversation trigger the poll.
		if(second%20==0){
			Online();
		}
        
        if(!uid2.equals(uid)){
    		return;
    	}
        //---------------
        if(state.equals("wait")){
        	// Counts down from 60: at second 15 the text shows 45.
        	showText(c_text, "等待对方回复("+(60-second)+")","green");
        	showText(c_btn, "");
	   	}
        //---------------
	   	if(state.equals("chatting")){
	   		// Formats the chat clock as mm:ss; for example, 125 gives m=2 and s=5, shown as
	   		// "02:05".
	   		int m=chat_second/60;
	   		int s=chat_second%60;
	   		
	   		String m2=m+"";
	   		if(m<10) m2="0"+m;
	   		String s2=s+"";
	   		if(s<10) s2="0"+s;
	   				
			chatting_second=chat_second;
			chatting_time=m2+":"+s2;
	   		
	   		showText(c_time, m2+":"+s2,"white");
	   		showText(c_btn,"结束,hangup");	   		

	   		// `temp` is the paid time left: with seconds=300 and chat_second=200 it is 100. At or
	   		// below 120 the payer (role "a") sees a warning with a pay button. At 1 or less, a
	   		// reply fetch is posted for 3 s later. The return skips the refresh and idle handling
	   		// while the warning shows.
	   		int temp=seconds-chat_second;
	   		if(temp<=120 && role.equals("a")){
	   			topLog.show("余额不足 "+temp+"秒后挂断", "充值,pay");
	   			topLog.state="pay";
	   			if(temp<=1){
					handler.removeCallbacks(runnable_file);
					handler.postDelayed(runnable_reply,3*1000);
	   			}
	   			return;
	   		}
	   		
			if(chat_second%20==0){
				msgActivity.Seconds();
			}
	   		//---接收回复文件---
	   		if(chat_second%5==0 & chat_second>=5){
	    		getReplyFile();
	    		listview.Refresh();
	    		Run(runnable_refresh,2*1000);
	    	}
	   		
	   		//---------------
	   		if(second>=max_free_second/2){
	   			int temp2=max_free_second-second;
	   			if(temp2<0) temp2=0;
	   			String text=temp2+"秒后无消息 将会结束对话";
	   			
	   			if(!topLog.state.equals("pay")){
	   				topLog.show(text, "继续,continue");
	   			}
	   			if(second>=max_free_second){
	   				topLog.show("","");
	   				topLog.state="time";
	   			}
	   		}else{
	   			topLog.show("", "");
	   		}
	   	}
        
	}
	
	//结束对话时调用
	public void Finish(){
	   	// Only the payer (role "a") is asked to comment, and only after `comment_second` (600)
	   	// chat seconds.
	   	if(chatting_second>=comment_second & role.equals("a")){
	   		listview.showComment();
	   	}
	}
	
	//回复消息
	public void Reply(String data){
		Log.e("--reply",data);
		// This local `uid2` shadows the field, so `this.uid2` below means the current partner.
		String uid2="";
		String state="";
		String text="";
		String time="";
		String time_btn="";
		int chat_second=0;
        
        try {
        	JSONObject json=new JSONObject(data);
        	uid2=json.getString("uid2");
        	// Replies addressed to other partners are dropped.
        	if(!this.uid2.equals(uid2)){
        		return;
        	}
        	
            state=json.getString("state");
            text=json.getString("text");
            // The server text carries the placeholder "price", which is replaced with this view's
            // price.
            text=text.replaceAll("price",price);
            
            time=json.getString("tt");
            time_btn=json.getString("btn");
            String btn2=json.getString("btn2");
            chat_second=json.getInt("chat_second");
            
            //---完成对话---
		   	if(this.chatting_second>10 && chat_second==0){
		   		Finish();
		   	}
		   	
            //---callid---
            callid=json.getString("callid");
            chatting_second=chat_second;
            
            //---role---
            role=json.getString("role");
            
		   	MyLog.show("chatting_second:"+chatting_second);

        	//---等级---
        	String act=json.getString("act");
        	
			busy=json.getString("busy");
			busy2=json.getString("busy2");

			//---付费方式---
			String pay_mode=json.getString("pay_mode");
        	
        	// "start" sends the start message through `ChatStart()` and is then handled as
        	// "chatting" for the rest of this method.
        	if(state.equals("start")){
        		ChatStart();
        		state="chatting";
        	}
        	
        	if(state.equals("ready")){
        		topLog.show("","");
        	}
        	
        	//---设置---
        	String msg_day_text=json.getString("msg_day_text");
        	String q=json.getString("msg_day_text2");
        	// The server supplies both the input hint and the input's content description.
        	c_edit.setHint(msg_day_text);
        	c_edit.setContentDescription(q);
        	
        	//---是否在线上---
        	String online=json.getString("online");
        	if(online.equals("no")){
        		c_online.setVisibility(View.INVISIBLE);
    			Run(runnable_online,3*1000);
        	}else{
        		c_online.setVisibility(View.VISIBLE);
        	}
            
		} catch (JSONException e) {
			// Any missing key aborts the rest of the parse. The method still continues below with
			// whatever locals and fields were already set.
			MyToast.show(context, "错误："+e.toString());
			MyLog.show("错误："+data);
		}
        
    	//---正在忙---
        if(busy.equals("yes") || busy2.equals("yes")){
        	showText(c_time, time);
        	showText(c_btn, time_btn);
        	showText(c_text, text,"yellow");
        	this.state="busy";
        	handler.removeCallbacks(runnable_reply);
        	handler.postDelayed(runnable_reply,3*1000);	//3秒后再读取
        	return;
        }
        
    	//---等于进程id---
        if(!this.uid2.equals(uid2)){
    		return;
    	}
        
		//---时间---
	   	if(
	    	state.equals("wait") ||
	    	state.equals("chatting") ||
	    	state.equals("start")){
		    // Active chats are registered with `MsgTime` along with the balance and role, so timer
		    // ticks reach `MsgTime()`; "ready" removes the registration.
		    MsgTime.getInstance(context).add(this.uid2,state,chat_second,seconds,role);
	    }
	   	if(state.equals("ready")){
	   		MsgTime.getInstance(context).remove(uid2);
	   		topLog.show("","");
	   	}
	    
	    // In "wait" the views are left alone, because the tick handler draws the 60 s countdown.
	    if(state.equals("wait")){
	    	return;
	    }
        
        showText(c_time, time);
        showText(c_btn, time_btn);
        showText(c_text, text,"green");
        setState(state);
	}

	
	//对方角色为b且尚未对话时，发送开始消息
	public void ChatStart(){
        // Only role "b" sends the start packet, and only if `MsgTime` does not already mark this
        // partner as chatting, so a repeated "start" reply sends nothing.
        if(role.equals("b")){
        	MsgTime msgtime=MsgTime.getInstance(context);
    		String oldchating=msgtime.getState(uid2);
    		if(!oldchating.equals("chatting")){
		            setState("chatting");
		            
		            //--发包chat-start---
		        	msgUtils.CreateMsgIdStart();
		    		msgUtils.AddToListView("chat", "msg-start, ");//聊天内容列表
		    		msgUtils.send("chat", "msg-start, ");
    		}
        }
	}
	
	/**
	 * Dispatches on the content description that `showText` stores from the text after the comma;
	 * for example, "充值,pay" yields "pay". Any other value is forwarded to `MsgTime.Act`.
	 */
	public void Click(View v){
		String c=v.getContentDescription().toString();
		
		//pay,continue,hangup
		if(c.equals("pay")){
			Intent intent=new Intent(context, PayActivity.class);
		    Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			context.startActivity(intent); 
			return;
		}
		if(c.equals("continue")){
			msgActivity.Inputting();
			return;
		}
		if(c.equals("hangup")){
			AskHangup(v);
			return;
		}
		
		MsgTime.getInstance(context).Act(uid2, c);
	}
	
	
	public void Act2(String msg){
		// Redraws the list, when present, and queues a fetch of the reply file; the message text
		// plays no part.
		if(listview!=null){
			listview.Refresh();
		}
		getReplyFile();
	}
	
	/**
	 * Uses black text. For the main button it also toggles the call button, which is visible only
	 * when that button is emptied and the online mark is visible.
	 */
	public void showText(TextView text, String t){
		showText(text, t,"black");
		
		if(text==c_btn){	 
			 if(t.equals("")){
				 if(c_online.getVisibility()==View.VISIBLE){
					 btn_call.setVisibility(View.VISIBLE);
				 }else{
					 btn_call.setVisibility(View.GONE);
				 }
			 }else{
				 btn_call.setVisibility(View.GONE);
			 }
		 }
	}
	
	/**
	 * An unrecognised colour name leaves `i` at 0. Text "0" leaves the view untouched, and ""
	 * hides it. "label,tag" shows the label and stores the tag as the content description for
	 * `Click()`, e.g. "结束,hangup". Colour is applied only to text without a comma.
	 */
	public void showText(TextView text, String t,String color){
		int i=0;
		if(color.equals("white")) i=context.getResources().getColor(R.color.white);
		if(color.equals("black")) i=context.getResources().getColor(R.color.black);
		if(color.equals("dark")) i=context.getResources().getColor(R.color.dark);
		if(color.equals("green")) i=context.getResources().getColor(R.color.green);
		if(color.equals("blue")) i=context.getResources().getColor(R.color.sky_blue);
		if(color.equals("grey")) i=context.getResources().getColor(R.color.grey);
		if(color.equals("yellow")) i=context.getResources().getColor(R.color.yellow);

		if(t.equals("0")) return;
		if(t.equals("")){
			text.setVisibility(View.GONE);
			text.setText(" ");
			return;
		}
		
		String t2=t.replaceAll("price","price");
		int index=t2.indexOf(",");
		if(index==-1){//没有包含逗号
			text.setVisibility(View.VISIBLE);
			text.setText(t2);
			text.setTextColor(i);
		}else{
			text.setVisibility(View.VISIBLE);
			String[] a=t2.split(",");
			text.setText(a[0]);
			text.setContentDescription(a[1]);
		}
		
		 
	}
	
	//接口id:file--接受文件
	public void getReplyFile(){
		MyLog.show(context.getClass().getSimpleName()+"-getReplyFile()");
		// The timestamp parameter makes each queued query distinct. The request itself goes
		// through the shared `Reply` queue.
		String url="uid="+uid+"&uid2="+uid2+"&act=file&t="+System.currentTimeMillis();
		Reply.getInstance(context).add(url);
	}
	
	public void setState(String s){
		state=s;
	}
	
	/**
	 * Returns false only in the "ready" state with under 60 seconds of balance; in that case it
	 * also shows the top-up dialog.
	 */
	public boolean isEnough(){
		log("state:"+state+"--seconds:"+seconds);
		boolean bool=true;
		
		if(state.equals("ready") && seconds<60){
			bool=false;
		}

		//提示
		if(bool!=true)	Less();

		return bool;
	}
	
	public void Less(){
		if(context==null) return;
		// Choosing "ok" opens the payment screen; "cancel" just closes the dialog.
		MsgDialog dialog=new MsgDialog(context,"","对不起，您的余额不足","取消","充值");
		dialog.listener=new MsgDialog.MsgDialogListener() {
			public void Select(String mode){
				if(mode.equals("ok")){
					Intent intent=new Intent(context, PayActivity.class);
					context.startActivity(intent); 
				}
				if(mode.equals("cancel")){}
			}
		};
		dialog.show();
	}
	
	public void AskHangup(View v){
		// On confirmation the hangup is sent through `MsgTime.Act`, the same call `hangup()` makes
		// without asking.
		MsgDialog dialog=new MsgDialog(context,"","确定结束对话吗","取消","确定");
		dialog.listener=new MsgDialog.MsgDialogListener() {
			public void Select(String mode){
				if(mode.equals("ok")){
					MsgTime.getInstance(context).Act(uid2, "hangup");
				}
			}
		};
		dialog.show();
	}
	
	public void hangup(){
		MsgTime.getInstance(context).Act(uid2, "hangup");
	}
	
	public void log(String s){
		Log.e("--", "msgview-"+s);
	}
	
	
}
