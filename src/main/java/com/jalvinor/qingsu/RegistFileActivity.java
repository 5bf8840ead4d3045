/*
 * Second registration step, where the user picks a gender and a nickname. Nick suggestions for the
 * current gender come from the server and are shown as tappable chips in a flow layout. The first
 * chip is preselected, and the last chip opens a field for a custom nick. Submitting posts uid,
 * sid, gender and nick, then leaves for the main screen or refreshes the existing main page.
 * Network calls run on background threads and report back through `handler` by message code, so
 * every UI change happens on the thread that built the activity.
 */
package com.jalvinor.qingsu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.Pop;
import com.my.ReportTextView;

import java.util.HashMap;
import java.util.Map;

import tools.Act;
import tools.Alert;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class RegistFileActivity extends MyActivity {

	Context context;
	MyEditText c_nick;
	FlowLayout mLayout;
	RadioButton radio_boy,radio_girl;
	String data="";
	static final int IP=1;
	/**
	 * Codes for `handler`: NICK carries the suggestion string in `obj`, UPDATE carries nothing,
	 * and -1 marks a network error.
	 */
	static final int NICK=2;
	static final int UPDATE=3;

	String uid,sid;
	String nick="";
	String gender="";
	/**
	 * Always replaced in `onCreate`; it becomes the first, preselected chip in every suggestion
	 * list.
	 */
	String wx_nick="康熙";
	String rand_nick="";
	
	String response="";
	User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_file);
		context=this;
	
		user=new User(this);
		uid=user.getUID2();
		sid=user.getSID2();
		data=user.Request("data");
		
		Act.getInstance(context).add("regist", uid);
		Act.getInstance(context).RegistGive(uid);
		
		
		wx_nick="用户"+uid;
		if(user.Request("nick")!=null) wx_nick=user.Request("nick");
		
		if(user.Request("gender")!=null) gender=user.Request("gender");
		
		
		mLayout = (FlowLayout)findViewById(R.id.layout);
		c_nick=(MyEditText)findViewById(R.id.c_nick);
		
		radio_boy=(RadioButton)findViewById(R.id.radio_boy);
		radio_girl=(RadioButton)findViewById(R.id.radio_girl);
		
		// Only the exact values "boy" and "girl" check a button; any other value stays in `gender`
		// and is sent as is. These buttons are checked before `initRadio` attaches its listener,
		// so this does not trigger a second `getNick`.
		if(gender.equals("boy")) radio_boy.setChecked(true);
		if(gender.equals("girl")) radio_girl.setChecked(true);
		
		
		initRadio();
		getNick();
	}

	public void initRadio()
	 {
		 RadioGroup radioGroup=(RadioGroup)findViewById(R.id.radioGroup);
	 	 radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				RadioButton radio=(RadioButton)findViewById(radioGroup.getCheckedRadioButtonId());
				
				gender=(String)radio.getContentDescription();
				getNick();
			}
	 	 });
	 }

	
	public void update()
	{
		// The selected chip supplies the default nick, but a visible custom field overrides it,
		// and an empty custom field stops the submit.
		if(cur!=null) nick=cur.getText();
	
		if(c_nick.getVisibility()==View.VISIBLE)
		{
			if(c_nick.getText().equals(""))
			{
				MyToast.show(context,"请输入昵称");
				return;
			}
			else
			{
				nick=c_nick.getText();
			}	
		}
	
	
		if(nick.equals(""))
		{
			MyToast.show(context,"请先选择一个昵称");
			return;
		}
		
		
		// Counts UTF-16 chars, so an 11-char nick is rejected and a 10-char one passes.
		if(nick.length()>10)
		{
			MyToast.show(context,"昵称不能超过10个字符");
			return;
		}
		
	
		Pop.show(context,"loading", "请稍后");
		new Thread(){
			public void run(){
				Map<String, String> params=new HashMap<String, String>();
				params.put("uid", uid);
				params.put("sid", sid);
				params.put("gender", gender);
				params.put("nick", nick);
		
				String url=context.getString(R.string.server)+"regist/file.update.jsp";
				String res=myURL.post(url, params);
				// On -1 the handler closes both the loader and this popup; UPDATE leads to
				// `update2`.
				if(res.equals("error")) handler.sendEmptyMessage(-1);
				else handler.sendEmptyMessage(UPDATE);
		   }
		 }.start();
	}

	public void update2()
	{
		Pop.close();
		
		String login_act=user.getCookie2("login_act");
		
		MyLog.show("login_act:"+login_act);
		
		// Decided by the "login_act" cookie: when it equals "MainActivity", this screen finishes
		// and opens `MainActivity`. Otherwise it refreshes the static `MainPage` instance, if any,
		// and shows the success popup.
		if(login_act.equals("MainActivity"))
		{	
			finish();
		
			Intent intent = new Intent(context,MainActivity.class);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
		else
		{
			if(MainPage.MainPage==null) MyToast.show(context, "null");
			if(MainPage.MainPage!=null) MainPage.MainPage.init();
			Pop.show(context,"ok2","注册成功");
		}
	}
	
	
	
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.title_button:
				update();
				break;
			case R.id.btn_change:
				getNick();
				break;
			case R.id.title_button2:
				Pop.show(context,"ok2","注册成功");
				break;	
		}
	}

	/**
	 * Each call starts its own thread and posts its reply to the handler, so the last reply to
	 * arrive wins.
	 */
	public void getNick()
	{
		Load.show(context);
		new Thread(){
			public void run(){
				String url=getString(R.string.server)+"/regist/nick.rand.jsp?gender="+gender;
				MyLog.show(url);
				String res=myURL.get(url);
				if(res.equals("error")) handler.sendEmptyMessage(-1);
				else handler.sendMessage(handler.obtainMessage(NICK, res));
		   }
		 }.start();	
	}
	
	
	public void getNick2()
	{
		  try
		  {	
			 
			
			 Load.close();
		
			 // Clearing the old chips and hiding the custom field lets repeated fetches replace
			 // the list rather than append to it.
			 mLayout.removeAllViews();
			 c_nick.setVisibility(View.GONE);
			 String str=wx_nick;
			 // With wx_nick "用户42" and response "A,B", this gives "用户42,A,B": three chips tagged 0
			 // to 2. If the response is empty, split drops the trailing empty string and only one
			 // chip remains, which is both first and last.
			 str+=","+response;
			 
		   
			  String[] nicks=str.split(",");
		    
			  LayoutInflater mInflater =getLayoutInflater();
	  	      for(int i=0;i<nicks.length;i++)
	  		  {	
	  			ReportTextView mTextView = (ReportTextView)mInflater.inflate(R.layout.report_text_one, null);
	  			mTextView.setText(nicks[i]);
	  			mLayout.addView(mTextView);
	  		
	  			mTextView.setTag(i);
	  			mTextView.setOnClickListener(clickListener);
	  			// Resets `cur` to the first chip on every rebuild, so `update` never reads a chip
	  			// that was removed.
	  			if(i==0)
	  			{
	  				mTextView.setChecked(true);
	  				cur=mTextView;
	  			}
	  			
	  			// Sets the last chip apart; the click listener gives that same chip the
	  			// custom-nick behaviour.
	  			if(i==nicks.length-1) mTextView.setColor(Color.parseColor("#ff0879e6"));
	  			
	  		  }
			  
		  }
		  catch(Exception ex)
		  {
			 Alert.show(context,ex.toString());
		  }
	}
	
	
	/**
	 * The chip currently checked; `update` reads its text as the nick.
	 */
	public ReportTextView cur = null;
	View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cur!=null)
		    {
				cur.setChecked(false);
			   
		    }
		   
		    
		    ReportTextView view = (ReportTextView)v;
		    cur=view;
		    cur.setChecked(true);
		    
		    // `rand_nick` records the tapped text, but `update` reads `cur` instead.
		    rand_nick = view.getText();
		    
		    // the last entry opens the field for a custom nick
		    int tag=Integer.parseInt(view.getTag().toString());
		    if(tag>=mLayout.getChildCount()-1) 
		    {
		    	c_nick.setVisibility(View.VISIBLE);
		    	c_nick.requestFocus();
		    	InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);  
		    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
		    }
		    else
		    {
		    	c_nick.setVisibility(View.GONE);
		    }
		    
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what)
			{
				case -1:
					Load.close();
					Pop.close();
					user.NetError();
					break;	
				case NICK:
					// Stores the raw comma-separated reply before `getNick2` splits it.
					response=(String)msg.obj;
					getNick2();
					break;
				case UPDATE:
					update2();
					break;
			}
         }
    };
}
