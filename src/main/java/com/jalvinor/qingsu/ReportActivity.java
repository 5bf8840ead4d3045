/*
 * Lets the user report or block another user, whose uid comes from the "uid" request value. The
 * report reason is the text of the checked radio button. `Report` posts the target, the own uid,
 * the reason and a remark to user/report.jsp. `Black` asks for confirmation before `Black2` posts
 * to user/black.jsp. Both run on background threads and hand the outcome to `handler`.
 */
package com.jalvinor.qingsu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;

import tools.MyToast;
import tools.Say;
import tools.Title;
import tools.User;
import tools.myURL;

public class ReportActivity extends MyActivity {

	Context context;
	User user;
	ScrollView scrollview;
	Title title;
	
	public String reason="";
	public String uid="0";
	public String myuid="0";
	
	/**
	 * Message codes for `handler`; -1 is the network-error code shared with the worker threads.
	 */
	final int REPORT=1;
	final int BLACK=2;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what)
			{
				case -1:
					Load.close();
					user.NetError();
					break;
				case REPORT:
					Load.close();
					// Returns quietly instead of building a dialog when no context is set.
					if(context==null) return;
					final MsgDialog dialog2 = new MsgDialog(context,"","举报成功，工作人员将会尽快处理。","","确定");
				    dialog2.show();
					break;
				case BLACK:
					Say.show(context,"info","已经把对方拉黑");
					break;
			}
        }
    };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		context=this;
		
		
		user=new User(this);
		uid=user.Request("uid");
		myuid=user.getUID2();
		
		initRadio();
		
		scrollview=(ScrollView)findViewById(R.id.scrollview);
		TextView report_remark=(TextView)findViewById(R.id.report_remark);
		// Returning true consumes every touch, so focus is handled by hand. On release, the
		// keyboard is toggled, and after 200 ms the view scrolls to the bottom and focuses the
		// remark, keeping it visible above the keyboard.
		report_remark.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				 if(event.getAction()==MotionEvent.ACTION_UP)
				 {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				    new Handler().postDelayed(new Runnable() {   
				       public void run() {
				    	   scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				    	   report_remark.requestFocus();
				        }   
				    }, 200); 
				 }
				 return true;
			}
			
		});
		
	}
	
	 public void Black()
	 {
		 if(context==null) return;
		 
		 final MsgDialog dialog=new MsgDialog(context,"温馨提示","拉黑后将收不到对方电话和消息","取消","确定");
		 dialog.listener = new MsgDialog.MsgDialogListener() {
			 @Override
			 public void Select(String str) 
			 {
				if(str.equals("ok"))
				{
					Black2();
				}
			 }
		 };
		 dialog.show();
	 }
	
	
	
	public void Black2()
	{
		Say.show(context,"loading","");
		// Shadows the field with a fresh read of the own uid.
		final String myuid=user.getUID2();
		
		new Thread(){
			public void run(){
				Map<String, String> params=new HashMap<String, String>();
				// Here the own uid goes in "uid" and the target in "uid2"; `Report` sends them the
				// other way round.
				params.put("uid", myuid);
				params.put("uid2", uid);
					
				String url =context.getString(R.string.server)+"user/black.jsp";
				String response=myURL.post(url, params);
				if(response.equals("error")) handler.sendEmptyMessage(-1);
				else handler.sendEmptyMessage(BLACK);
		   }
      }.start();
	}
	
	
	public void Report()
	{
		if(reason.equals(""))
		{
			Say.show(context,"info","请选择举报理由");
			return;
		}
		
		
		TextView view=(TextView)findViewById(R.id.report_remark);
		// Any remark from the request is put before the typed one, and a missing request value
		// becomes "".
		final String remark2 = user.Request("remark");
        final String remark = view.getText().toString();
        
		Load.show(context);
		new Thread(){
			public void run(){
			
					Map<String, String> params=new HashMap<String, String>();
					params.put("uid", uid);
					params.put("uid2", myuid);
					params.put("reason", reason);
					params.put("remark", (remark2==null?"":remark2)+remark);
					
					String url =context.getString(R.string.server)+"user/report.jsp";
					String response=myURL.post(url, params);
					if(response.equals("error")) handler.sendEmptyMessage(-1);
					else handler.sendEmptyMessage(REPORT);
		   }
      }.start();
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.title_button:
				Black();
				break;	
			case R.id.btn_report:
				// Reporting needs a logged-in user and a target. The block path has no such check.
				if(myuid.equals("0")||uid==null)
				{
					MyToast.show(context,"请您先登录");
					return;
				}
				Report();
				break;
			
		}
		
	}
	
	
	
	 public void initRadio()
	 {
		 RadioButton report_radio1=(RadioButton)findViewById(R.id.report_radio1);
		 RadioButton report_radio2=(RadioButton)findViewById(R.id.report_radio2);
		 RadioButton report_radio3=(RadioButton)findViewById(R.id.report_radio3);
		 RadioButton report_radio4=(RadioButton)findViewById(R.id.report_radio4);
		 RadioButton report_radio5=(RadioButton)findViewById(R.id.report_radio5);
		 RadioButton report_radio6=(RadioButton)findViewById(R.id.report_radio6);
		 RadioButton report_radio7=(RadioButton)findViewById(R.id.report_radio7);
		 
	 
	 	 RadioGroup radioGroup=(RadioGroup)findViewById(R.id.radioGroup);
	 	 radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				RadioButton radio=(RadioButton)findViewById(radioGroup.getCheckedRadioButtonId());
				// The reason sent is the button's visible label. It stays "" until a button is
				// checked, and `Report` refuses to send an empty reason.
				reason=radio.getText().toString();
			
			}
	 	 });
	 }
}
