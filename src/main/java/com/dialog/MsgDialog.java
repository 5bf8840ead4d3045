/*
 * Shows a message box with a title, a body and up to three buttons. The pressed button is reported
 * through MsgDialogListener as "cancel", "ok" or "other" before the dialog dismisses. Both
 * constructors call init, which inflates the layout and fills the views at once, so they exist
 * before the dialog is shown; the six-argument form also turns on the third button. An empty title
 * or cancel label hides that part, and the touch and backable flags decide whether backdrop taps
 * and the Back key dismiss.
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

public class MsgDialog extends SafeDialog implements View.OnClickListener {

	public MsgDialogListener listener;

	Context context=null;
	RelativeLayout root;

	LinearLayout content;
	TextView title,msg,cancel,ok,other;

	View center;
	public boolean backable=true;
	boolean touch=true;
	User user;

	public MsgDialog(Context context,String t,String m,String cl_name,String ok_name) {
		super(context,R.style.BgDialog);
		
		this.context=context;
		user=new User(context);
		init(context,t,m,cl_name,ok_name);
	}

	/**
	 * qx_name labels the extra button, and an empty string leaves it hidden; this has to follow
	 * init, which is what finds the other view.
	 */
	public MsgDialog(Context context,String t,String m,String qx_name,String cl_name,String ok_name) {
		super(context,R.style.BgDialog);
		
		init(context,t,m,cl_name,ok_name);
		other.setVisibility(View.VISIBLE);
		other.setText(qx_name);
		if (qx_name.equals("")) { other.setVisibility(View.GONE); }		
	}

	public void SetListener(MsgDialogListener l){
		listener=l;
	}

	public void setTouch(boolean k){
		touch=k;
	}
	
	public void init(Context t,String a,String b,String c_cl,String c_ok) {
		// init sets context and user itself, so the six-argument constructor, which skips them,
		// still has both before readHTML is used.
		context = t; user = new User(context);
		setContentView(R.layout.dialog_msg);

		title = (TextView) findViewById(R.id.title);
		msg = (TextView) findViewById(R.id.msg);
		other = (TextView) findViewById(R.id.other);
		ok = (TextView) findViewById(R.id.ok);
		cancel = (TextView) findViewById(R.id.cancel);
		center = findViewById(R.id.center);

		// The third button starts hidden, and only the six-argument constructor shows it.
		other.setVisibility(View.GONE);
		title.setText(user.readHTML(a));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		if (a.equals("")) {
			title.setVisibility(View.GONE);
		}

		msg.setText(user.readHTML(b));
		msg.setMovementMethod(LinkMovementMethod.getInstance());

		root = (RelativeLayout) findViewById(R.id.root);
		root.setOnClickListener(this);

		content = (LinearLayout) findViewById(R.id.content);
		// content gets a listener only to make it clickable, so taps inside the box are taken by
		// it and do not reach root's dismiss.
		content.setOnClickListener(this);

		cancel.setText(c_cl);
		ok.setText(c_ok);
		// With no cancel label, the center view is hidden along with the cancel button.
		if (c_cl.equals("")) {
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}

		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		other.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setBackAble(boolean k){ //是否直接返回
		backable=k;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if (backable){dismiss();}
				// Back is always consumed, so with backable false it has no effect.
				return true;
			default:
				return super.onKeyDown(keyCode, event);}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.cancel:
				// The listener, if set, is told before dismiss; without one, each button only
				// dismisses.
				if(listener!=null){ listener.Select("cancel"); }
				dismiss();
				break;
			case R.id.ok:
				if(listener!=null){ listener.Select("ok"); }
				dismiss();
				break;
			case R.id.other:
				if(listener!=null){ listener.Select("other"); }
				dismiss();
				break;
			case R.id.root:
				if(touch){ dismiss(); }
				break;
		}
	}

	//Dialog-监听器
	public interface MsgDialogListener {
		public abstract void Select(String k);
	}

}
