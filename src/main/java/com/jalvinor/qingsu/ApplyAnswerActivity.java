/*
 * Shows a server-provided answer page and decides whether the user may move on to the next step.
 * Each onResume starts check(), which fetches a check result on a worker thread into the shared
 * response field and posts CHECK or -1 to the handler. check2() then runs on the main thread,
 * stores num, num2 and text, and loads a page built from them into the WebView. Next() relies on
 * that stored state, and submit() follows the same worker-then-handler path through SUBMIT.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.my.Load;
import com.my.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

public class ApplyAnswerActivity extends MyActivity
{
	Context context;
	WebView webview;
	User user;
	
	String uid="";
	String response="";
	int num=0,num2=0;
	String text="";
	boolean checked=false;
	
	static final int CHECK=1;
	static final int SUBMIT=2;
	/**
	 * Created with the main thread's looper, so worker threads post here and the view work runs on
	 * the UI thread; -1 means the request returned "error".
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
			case CHECK:
				check2();
				break;
			case SUBMIT:
				submit2();
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_answer);
		
		context=this;
		user=new User(this);
		uid=user.getUID();
		webview=(WebView)findViewById(R.id.webview);
	}
	public void check()
	{
		Load.show(context);
		new Thread()
		{
			@Override
			public void run()
			{
				// The current time goes into the query as t, so each request URL differs.
				long time=System.currentTimeMillis();
				String url=getString(R.string.server)+"apply/answer.check.jsp?uid="+uid+"&t="+time;
				response=myURL.get(url);
				if(response.equals("error"))
				{
					handler.sendEmptyMessage(-1);
				}
				else
				{
					handler.sendEmptyMessage(CHECK);
				}
			}
		}.start();		
	}
	public void check2()
	{
		Load.close();
		try
		{
			// The fields are assigned only after all three reads succeed, so a missing key keeps
			// the old values, leaves checked false and shows a network error instead of the page.
			JSONObject obj = new JSONObject(response);
			int n=obj.getInt("num");
			int n2=obj.getInt("num2");
			String t=obj.getString("text");
			num=n;
			num2=n2;
			text=t;
			checked=true;
		}catch(JSONException e)
		{
			checked=false;
			user.NetError();
			return;
		}
		String url=getString(R.string.server)+"apply/answer.page.jsp?num="+num+"&num2="+num2+"&uid="+uid;
		showPage(url);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
		check();
	}
	public void submit()
	{
		Load.show(context);
		new Thread()
		{
			@Override
			public void run()
			{
				String url=getString(R.string.server)+
						"apply/submit.jsp?uid="+uid+"&num="+num+"&num2="+num2;
				response=myURL.get(url);
				if(response.equals("error"))
				{
					handler.sendEmptyMessage(-1);
				}
				else
				{
					handler.sendEmptyMessage(SUBMIT);
				}
			}
		}.start();		
	}
	public void submit2()
	{
		if(context==null){return;}
		Load.close();
		
		String code="";
		String text="";
		try
		{
			JSONObject obj = new JSONObject(response);
			code=obj.getString("code");
			text=obj.getString("text");						
		}catch(JSONException e){}
		// A reply that fails to parse leaves code empty, so it counts as a failure and the alert
		// shows whatever text was read, possibly empty.
		if(!code.equals("ok"))
		{
			Alert.show(context, text);
		}
	}
	public void Answer()
	{
		Intent it=new Intent(context,MainPage.class);	
		Bundle bd=new Bundle();
		// MainPage receives the talk tab id and select "1" through these extras.
		bd.putInt("id", R.id.main_talk);
		bd.putString("select", "1");
		it.putExtras(bd);
		context.startActivity(it);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_next:
			Next();
			break;
		case R.id.title_button:
			Answer();
			break;
		}
	}
	public void Next()
	{
		// An empty text from a successful check lets the user continue. Any other text is shown as
		// the reason they cannot.
		if(!checked)
		{
			user.NetError();
			return;
		}
		if(text.equals(""))
		{
			Intent it=new Intent(context,ApplySetActivity.class);
			context.startActivity(it);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);			
		}
		else
		{
			Alert.show(context, text);
		}
	}
	public void showPage(String url)
	{
		Load.show(context);
		webview.loadUrl(url);
		// The loader stays up until progress reports 100, and only then is the WebView made
		// visible.
		webview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{		
			 	if(newProgress==100)
			 	{
			 		webview.setVisibility(View.VISIBLE);
			 		Load.close();
			 	}
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) 
			{
				super.onReceivedTitle(view, title);
			}
		});		
	}
}
