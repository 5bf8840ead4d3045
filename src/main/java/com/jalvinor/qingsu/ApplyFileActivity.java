/*
 * Shows the state of seven profile items an applicant must complete and lets each row open its
 * editor. Every onResume calls getFile(), which downloads the item states on a worker thread into
 * response and posts FILE or -1 to the handler. getFile2() then stores each state and text and
 * paints each row's text green when its state is "ok" and red otherwise. Because the fetch repeats
 * on each resume, coming back from an editor refreshes the rows. The next button opens the answer
 * step only when all seven states are "ok".
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.my.Load;
import com.my.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.Menu;
import tools.User;
import tools.myURL;

public class ApplyFileActivity extends MyActivity
{
	Context context;
	User user;
	
	Menu file_nick,file_head,file_file,file_pay,file_phone,file_voice,file_topic;
	
	String uid="";	
	String response="";

	/**
	 * Each item keeps a state, where "ok" means complete, and a status text from the server; all
	 * start empty, which counts as not complete until a fetch succeeds.
	 */
	String nick_state="",nick="",nick_text="";
	String head_state="",head_text="";
	String file_state="",file_text="";
	String pay_state="",pay_text="";
	String phone_state="",phone_text="";
	String voice_state="",voice_text="";	
	String topic_state="",topic_text="";	

	static final int FILE=1;
	/**
	 * Runs on the main thread's looper, so getFile2 can touch the views after the worker thread
	 * finishes; -1 marks a failed request.
	 */
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case -1:
				user.NetError();
				break;
			case FILE:
				getFile2();
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_file);
		
		context=this;
		user=new User(this);
		uid=user.getUID();  
		
		file_nick=(Menu)findViewById(R.id.file_nick);
		file_head=(Menu)findViewById(R.id.file_head);
		file_file=(Menu)findViewById(R.id.file_file);
		file_pay=(Menu)findViewById(R.id.file_pay);
		file_phone=(Menu)findViewById(R.id.file_phone);
		file_voice=(Menu)findViewById(R.id.file_voice);
		file_topic=(Menu)findViewById(R.id.file_topic);
	}
	public void onClick(View v)
	{
		Intent it;
		Bundle bd;
		switch (v.getId())
		{
		case R.id.file_nick:
			it=new Intent(context,InputActivity.class);
			bd=new Bundle();
			bd.putString("item", "nick");
			it.putExtras(bd);
			// Nick and head editors are started for a result with request code 9; the rows refresh
			// when onResume fetches again on return.
			startActivityForResult(it, 9);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);			
			break;
		case R.id.file_head:
			it=new Intent(context,PhotosActivity.class);
			bd=new Bundle();
			bd.putString("act", "cut");
			bd.putString("type", "head");
			it.putExtras(bd);
			startActivityForResult(it, 9);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);			
			break;
		case R.id.file_file:
			it=new Intent(context,FileBasicActivity.class);
			startActivity(it);	
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);				
			break;
		case R.id.file_pay:
			it=new Intent(context,AccountActivity.class);
			startActivity(it);	
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);			
			break;
		case R.id.file_phone:
			it=new Intent(context,RegistPhoneActivity.class);
			bd=new Bundle();
			bd.putString("act", "phone");
			it.putExtras(bd);
			context.startActivity(it);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);		
			break;
		case R.id.file_voice:
			it=new Intent(context,VoiceActivity.class);
			bd=new Bundle();
			bd.putString("act", "save");
			it.putExtras(bd);
			context.startActivity(it);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);		
			break;
		case R.id.file_topic:
			it=new Intent(context,TopicActivity.class);
			bd=new Bundle();
			it.putExtras(bd);
			context.startActivity(it);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);		
			break;
		case R.id.btn_next:
			// All seven states must equal "ok"; an empty state from a failed or unparsed fetch
			// blocks the step and shows the alert instead.
			if(nick_state.equals("ok")&&head_state.equals("ok")&&file_state.equals("ok")
					&&pay_state.equals("ok")
					&&phone_state.equals("ok")&&voice_state.equals("ok")&&topic_state.equals("ok"))
			{
				it=new Intent(context,ApplyAnswerActivity.class);
				context.startActivity(it);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);		
			}		
			else
			{
				Alert.show(context, "请先完善资料");
			}
			break;
		}
	}
	public void getFile()
	{
		Load.show(context);
		new Thread()
		{
			@Override
			public void run()
			{
				String url=getString(R.string.server)+
						"apply/file.jsp?uid="+uid;
				// response is a field shared with getFile2; the worker writes it before posting
				// FILE, so the handler reads the finished reply.
				response=myURL.get(url);
				if(response.equals("error"))
				{
					handler.sendEmptyMessage(-1);
				}
				else
				{
					handler.sendEmptyMessage(FILE);
				}
			}
		}.start();		
	}
	public void getFile2()
	{
		Load.close();
		
		try
		{
			// Fields are read in order, so a missing key stops parsing there: earlier items take
			// the new values, later ones keep their previous values, and the rows are still
			// repainted.
			JSONObject obj = new JSONObject(response);
			nick=obj.getString("nick");
			nick_state=obj.getString("nick_state");
			nick_text=obj.getString("nick_text");	
			head_state=obj.getString("head_state");
			head_text=obj.getString("head_text");	
			file_state=obj.getString("file_state");
			file_text=obj.getString("file_text");	
			pay_state=obj.getString("pay_state");
			pay_text=obj.getString("pay_text");		
			phone_state=obj.getString("phone_state");
			phone_text=obj.getString("phone_text");	
			voice_state=obj.getString("voice_state");
			voice_text=obj.getString("voice_text");	
			topic_state=obj.getString("topic_state");
			topic_text=obj.getString("topic_text");			
			
			obj.getString("result_text");
			obj.getString("result_state");

		}catch(JSONException e){}
		
		// Example: head_state "ok" with head_text "done" paints "done" green; any other state,
		// including empty, paints the text red.
		int green=getResources().getColor(R.color.green);		
		int red=getResources().getColor(R.color.red);		
		if(head_state.equals("ok"))
		{
			file_head.setText(head_text,green);
		}
		else
		{
			file_head.setText(head_text,red);
		}
		if(file_state.equals("ok"))
		{
			file_file.setText(file_text,green);
		}
		else
		{
			file_file.setText(file_text,red);
		}		
		if(pay_state.equals("ok"))
		{
			file_pay.setText(pay_text,green);
		}
		else
		{
			file_pay.setText(pay_text,red);
		}
		if(phone_state.equals("ok"))
		{
			file_phone.setText(phone_text,green);
		}
		else
		{
			file_phone.setText(phone_text,red);
		}
		if(voice_state.equals("ok"))
		{
			file_voice.setText(voice_text,green);
		}
		else
		{
			file_voice.setText(voice_text,red);
		}
		if(topic_state.equals("ok"))
		{
			file_topic.setText(topic_text,green);
		}
		else
		{
			file_topic.setText(topic_text,red);
		}
		
		file_nick.setText(nick);
		if(nick_state.equals("ok"))
		{
			file_nick.setText(nick_text,green);
		}
		else
		{
			file_nick.setText(nick_text,red);
		}		
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Refetching here means that returning from any editor updates the states the next button
		// checks.
		getFile();
	}
}
