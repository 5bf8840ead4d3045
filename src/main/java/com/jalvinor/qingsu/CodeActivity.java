/*
 * Verifies a phone number with a code sent by the server, then binds the phone, opens the
 * password-reset screen or submits a registration, chosen by the "action" request value.
 * Code(type) asks for an SMS or voice code on a worker thread, and Coded then stores the expected
 * code and starts a 50-second countdown. submit checks the typed code against that stored value
 * before it dispatches. Each worker thread writes the shared response field before it posts a
 * message to handler, and the handler reads that field on the main thread. A static reference to
 * the running instance is kept until onDestroy.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Cookie;
import tools.Say;
import tools.User;
import tools.myURL;

public class CodeActivity extends MyActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
	 * other screens can reach the live one.
	 */
	static CodeActivity CodeActivity;
	/**
	 * Countdown length in seconds; second starts equal to limit, which Code treats as "no
	 * countdown running".
	 */
	static final int limit=50;
	User user;
	Context context;
	String url="";
	String response="";
	TextView btn_send2;
	EditText c_code;
	TextView remark;
	LinearLayout voice_div;
	/**
	 * Overwritten by submit with the typed text before any request sends it.
	 */
	String code="1234";
	/**
	 * Code refuses new requests while 0 < second < limit.
	 */
	int second=limit;
	
	static final String ACTION ="android.provider.Telephony.SMS_RECEIVED";
	
	final int TIMER=1;
	final int CODE=2;
	final int CODE2=3;
	final int PHONE=4;
	final int REGIST=5;
	final int INVITE=6;
	
	String phone="";
	String password="";
	
	String nick="";
	String gender="";
	String year="";
	String month="";
	String day="";
	String animal="";
	String star="";
	String invitor="";

	String province="";
	String city="";
	String pid="";
	String cid="";
	String uid="";
	
	String way="";
	/**
	 * Expected code taken from the server reply in Coded; submit needs an exact match, so until a
	 * reply arrives any non-empty input is rejected.
	 */
	String code2="";
	String action="";
	String template="";
	String text="";
	/**
	 * Label for the voice option; if it stays empty, the voice row is not shown when the countdown
	 * ends.
	 */
	String text2="";
	
	/** *****************计时器********** */
	Timer timer;
	TimerTask task;
	/**
	 * Created with the activity on the main thread, so worker threads post "what" codes here and
	 * all view updates, including the -1 network-error path, run on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case TIMER:
				showTime();
				break;
			case CODE:
				Coded();
				break;
			case PHONE:
				Phone2();				
				break;
			case REGIST:
				Registed();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CodeActivity=this;
		this.setContentView(R.layout.code);
		this.context=this;
		this.user=new User(this);
		
		btn_send2=(TextView)this.findViewById(R.id.btn_send2);
		c_code=(EditText)this.findViewById(R.id.c_code);
		remark=(TextView)this.findViewById(R.id.remark);
		voice_div=(LinearLayout)this.findViewById(R.id.voice_div);
		
		if(user.Request("phone")!=null&&phone.equals(""))  phone=user.Request("phone");
		
		this.initBtn();
		this.initData();
	}
	//--------------------------------------
	public void initBtn() {		
		Button btn=(Button)this.findViewById(R.id.submit);
		// A null action becomes "", so the equals checks here and in submit do not throw.
		if(this.action.equals("")) this.action=user.Request("action");
		if(this.action==null) this.action="";
		if(this.action.equals("phone")) btn.setText("确认绑定");
		if(this.action.equals("password")) btn.setText("下一步");
	}
	//--------------------------------------
	public void Pass(){		
		// Only the verified phone number is handed to the password-reset screen.
		Intent intent= new Intent(context,ForgetPasswordActivity.class);
		Bundle bundle = new Bundle();
		//把数据放进去
		bundle.putString("phone", this.phone);
		intent.putExtras(bundle);
		//跳转页面
		context.startActivity(intent);
		this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	//--------------------------------------
	public void initData() {
		nick=user.Request("nick");
		gender=user.Request("gender");
		year=user.Request("year");
		month=user.Request("month");
		day=user.Request("day");
		animal=user.Request("animal");
		star=user.Request("star");
		invitor=user.Request("invitor");
		
		province=user.Request("province");
		city=user.Request("city");
		pid=user.Request("pid");
		cid=user.Request("cid");
		
		if(user.Request("phone")!=null) phone=user.Request("phone");
		this.password=user.Request("password");
	}
	//---------------------------------------------
	public void Regist(){
		// Posts every profile field from initData plus the typed code; a reply of "error" is
		// routed to the handler's network-error case.
		Say.show(context, "loading", "注册中...");
		new Thread() {
			public void run() {
				Map<String,String> data=new HashMap<String,String>();
				data.put("phone", phone);
				data.put("password", password);

				data.put("nick", nick);
				data.put("gender", gender);
				data.put("year", year);
				data.put("month", month);
				data.put("day", day);
				data.put("animal", animal);
				data.put("star", star);
				
				data.put("province", province);
				data.put("city", city);
				data.put("pid", pid);
				data.put("cid", cid);
				
				data.put("invitor", invitor);
				data.put("code", code);
				
				String registUrl=getString(R.string.server)+"regist/submit.jsp";		
				response= myURL.post(registUrl, data);
				
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(REGIST);
				}
			}
		}.start();	
	}
	//-----------------------------------------	
	public void Registed(){
		this.uid=response;
		
		String sid="";
		String newUid="";
		JSONArray list = new JSONArray();
		try {
			// The reply must be JSON with both "uid" and "sid"; if either is missing, no cookies
			// are written and a failure message is shown.
			JSONObject json=new JSONObject(response);
			newUid=json.getString("uid");
			sid=json.getString("sid");
		} catch (JSONException e) {
			Say.show(context, "info", "注册失败");
			return;
		}
		
		Say.show(context, "ok", "注册成功");
		user.setCookie("uid",newUid );
		user.setCookie("sid", sid);
		user.setCookie("new_letter", "0");
		// Navigation waits for the role cookie's completion callback, then a further 2 s, before
		// opening MainActivity and closing this screen.
		user.setCookie("role", "user", new Cookie.CookieListener() {
			@Override
			public void complete() {
				Handler handler=new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						startActivity(new Intent(context,MainActivity.class));
						overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
						finish();								
					}}, 2000);
			}});
	}
	//-----------------------------------------	
	public void onClick(View view){
		switch(view.getId()){
		case R.id.submit:
			this.submit();
			break;
		case R.id.btn_send:
			this.Code("sms");
			break;
		case R.id.btn_send2:
			this.Code("voice");
			break;
		}
	}
	//-----------------------
	public void Phone(){
		String sid2=user.getSID2();
		// Phone, sid2 and the typed code all travel in the query string of one GET.
		url=getString(R.string.server)+"phone/save.jsp?phone="+this.phone+"&sid="+sid2+"&code="+this.code;
		
		Say.show(context, "loading", "请稍后...");
		new Thread() {
			public void run() {
				response= myURL.get(url);				
				if(response.equals("error")){									
					handler.sendEmptyMessage(-1);											
				}else{		
					handler.sendEmptyMessage(PHONE);		
				}
			}
		}.start();
	}
	//-------------------------
	public void Phone2(){
		Say.show(context, "ok", "手机绑定成功");
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Closes the file and phone screens if their static handles are set, then opens a
				// fresh FileActivity so the bound phone is shown.
				if(FileActivity.FileActivity!=null) FileActivity.FileActivity.finish();
				if(PhoneActivity.PhoneActivity!=null) PhoneActivity.PhoneActivity.finish();
				CodeActivity.this.finish();
				context.startActivity(new Intent(context,FileActivity.class));
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);			
			}}, 2000);
	}
	//----------验证码------------	
	public void submit(){
		// Order matters: an empty entry is rejected first, then a mismatch with code2, and only
		// then does action choose Phone, Pass or Regist.
		this.code=c_code.getText().toString();
		if(this.code.equals("")){
			Say.show(context, "info", "请输入验证码");
			return;
		}
		if(!this.code.equals(this.code2)){
			Say.show(context, "info", "验证码错误");
			return;
		}
		if(this.action.equals("")) this.action=user.Request("action");
		if(this.action.equals("phone")) this.Phone();
		if(this.action.equals("password")) this.Pass();
		if(this.action.equals("regist")) this.Regist();
	}
	//-----------------------
	public void Code(String type){	
		// Example: 10 ticks after StartTime second is 40, so a request shows "请40秒后再尝试"; at 0 or
		// at the initial 50 the request goes ahead.
		if(this.second<limit&&this.second>0){
			Say.show(context, "info", "请"+second+"秒后再尝试");
			return;
		}
		// Only the length is checked; any 11-character string passes.
		if(this.phone.length()!=11){
			Say.show(context, "info", "请输入11位手机号");
			return;
		}
		if(type.equals("sms")) this.url=getString(R.string.server)+"code/send.jsp?phone="+phone;;		
		if(type.equals("voice")) this.url=getString(R.string.server)+"code/voice.jsp?phone="+phone;
		
		// The loading dialog stays open until Coded calls Say.close, or until the error path runs.
		Say.show(context,"loading","");	
		new Thread() {
			public void run() {
				response= myURL.get(url);	
				user.Log(url);	
				if(response.equals("error")){									
					handler.sendEmptyMessage(-1);											
				}else{
					handler.sendEmptyMessage(CODE);											
				}
			}
		}.start();	
	}
	//-----
	public void Coded(){		
		// The countdown starts before parsing, so it runs even if the reply lacks keys; fields
		// read before a missing key keep their new values and later ones keep their old values.
		Say.close();
		this.StartTime();
		try {
			JSONObject json = new JSONObject(response);	
			text=json.getString("text");
			text2=json.getString("text2");
			this.way=json.getString("way");
			this.code2=json.getString("code");
			this.template=json.getString("template");
			remark.setText(text);
			btn_send2.setText(text2);
		} catch (JSONException e) {
			user.Toast(""+e);
		}	
	}
	//------------------计时器--------------------------	
	public void StopTime(){
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(task!=null){
			task.cancel();
			task=null;
		}
	}
	
	public void StartTime(){
		// Clears any earlier timer first so repeated sends never stack ticks; a cancelled Timer
		// cannot be scheduled again, so a new Timer and TimerTask are built each time.
		this.StopTime();
		this.second=limit;
		if(timer==null) timer=new Timer();
		if(task==null){
			task=new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(TIMER);
				}
			};
		}	
		// First tick after 10 ms, then every 1000 ms; the task runs on the timer thread, so it
		// only posts TIMER and leaves the views to showTime.
		if(timer!=null&&task!=null)	timer.schedule(task,10,1000);
	}
	
	public void showTime(){
		// Example: the first tick takes second from 50 to 49 and shows "49秒后重新发送"; the 50th tick
		// reaches 0, re-enables the button, stops the timer and may reveal the voice row.
		second--;
		TextView btn_send=(TextView)this.findViewById(R.id.btn_send);
		if(second<=0) {
			btn_send.setText("重新发送");
			btn_send.setEnabled(true);
			this.StopTime();
			if(!text2.equals("")) voice_div.setVisibility(View.VISIBLE);
		}else {
			btn_send.setText(second+"秒后重新发送");
			btn_send.setEnabled(false);
		}
	}
	//--------------------------------
	public void Focus(EditText et){
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.requestFocus();
		et.requestFocusFromTouch();
	}
	//--------------------------------
	public String getCode(String str1,String str2){
		int n1=str1.length();
		int n2=str2.length();
		int m=0;
		int n=0;
		String s1="";
		String s2="";
		for(int i=0;i<str1.length();i++){
	        // With no mismatch m stays 0, so the full strings go on to the suffix step.
	        if (str1.charAt(i)!=str2.charAt(i)){
	        	 m = i;
	             break;
	        }
	    }
		s1=str1.substring(m);
	    s2=str2.substring(m);
	    
		s1= new StringBuffer(s1).reverse().toString();
		s2= new StringBuffer(s2).reverse().toString();
		n1=s1.length();
		n2=s2.length();
		// without a mismatch in the reversed tails the first offset is kept
		n=m;
		for(int i=0;i<s1.length();i++){
	        if (s1.charAt(i)!=s2.charAt(i)){
	        	 n =i;
	        	 break;
	        }
	    }	
		s1=s1.substring(n);
		s2=s2.substring(n);
		s1= new StringBuffer(s1).reverse().toString();
		s2= new StringBuffer(s2).reverse().toString();
		
		return s1;
	}
	

	@Override
	public void onDestroy() {
		// A newer instance may already have replaced the static handle; this check keeps that
		// handle intact.
		if (CodeActivity == this)
			CodeActivity = null;
		super.onDestroy();
	}
}
