/*
 * Shows a two-button message box with the same flow as MsgDialog but no third button. The
 * constructor fills every view through init, and onClick reports "cancel" or "ok" to
 * MyDialogListener before dismissing. An empty title hides the title, an empty cancel label hides
 * cancel and the center view, and the touch and backable flags govern backdrop taps and the Back
 * key.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.User;

public class MyDialog extends SafeDialog implements View.OnClickListener {

	public MyDialogListener listener;

	Context context=null;
	RelativeLayout root;

	LinearLayout content;
	TextView title,msg,cancel,ok;
	View center;
	
	public boolean backable=true;
	boolean touch=true;

	User user;

	public MyDialog(Context context,String t,String m,String cl_name,String ok_name) {
		super(context,R.style.BgDialog);
		
		// user has to exist before init, because init passes the title and message through
		// user.readHTML.
		user=new User(context);
		init(context,t,m,cl_name,ok_name);
	}

	public void SetListener(MyDialogListener l){
		listener=l;
	}

	public void setTouch(boolean k){
		touch=k;
	}
	
	/**
	 * Runs from the constructor, so the views are ready before show and onCreate adds nothing.
	 */
	public void init(Context t,String a,String b,String c_cl,String c_ok) {
		context=t;

		setContentView(R.layout.dialog_my);

		title=(TextView)findViewById(R.id.title);
		msg=(TextView)findViewById(R.id.msg);
		ok=(TextView)findViewById(R.id.ok);
		cancel=(TextView)findViewById(R.id.cancel);
		center=findViewById(R.id.center);
		
		title.setText(user.readHTML(a));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		if (a.equals("")) { title.setVisibility(View.GONE); }
		
		msg.setText(user.readHTML(b));
		msg.setMovementMethod(LinkMovementMethod.getInstance());
		
		root = (RelativeLayout)findViewById(R.id.root);
		root.setOnClickListener(this);
		
		content = (LinearLayout)findViewById(R.id.content);
		// content gets a listener only to make it clickable, so taps inside the box do not reach
		// root's dismiss.
		content.setOnClickListener(this);

		cancel.setText(c_cl);
		ok.setText(c_ok);
		if(c_cl.equals("")) {
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE); 
		}

		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void setBackAble(boolean k){ //是否直接返回
		backable=k;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){   
		  switch(keyCode){ 
		  case KeyEvent.KEYCODE_BACK: 
		      // Back is always consumed, so with backable false it does nothing.
		      if (backable){dismiss();}
		      return true;
		     default: 
		     	return super.onKeyDown(keyCode, event);}   
	} 

	public void onClick(View v) {
		int k=v.getId();
		if(k==R.id.cancel) {
			// The listener, if set, is told before dismiss; without one, the button only
			// dismisses.
			if(listener!=null){ listener.Select("cancel"); }
			dismiss();
		} else if(k==R.id.ok) {
			if(listener!=null){ listener.Select("ok"); }
			dismiss();
		} else  if(k==R.id.root) {
			// A backdrop tap dismisses only while touch is true and reports nothing to the
			// listener.
			if(touch){ dismiss(); }
		}
	}
	
	//Dialog-监听器
	public interface MyDialogListener {
		public abstract void Select(String k);
	}

}
