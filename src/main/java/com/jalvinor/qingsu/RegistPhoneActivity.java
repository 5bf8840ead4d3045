/*
 * Phone-number step shared by three modes, chosen by the "act" request value: "regist", "password"
 * and "phone". Each mode requires an 11-char phone and a non-empty password. Register mode goes
 * straight to `RegistCodeActivity`. The other two modes first query regist/check.jsp on a
 * background thread, and `handler` routes the reply to `password2` or `phone2`. Those read the
 * shared `response` field and either continue to the code screen or open a dialog that sends the
 * user to registration or login. A static field exposes the live instance.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyTitle;

import tools.Config;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class RegistPhoneActivity extends MyActivity {

	Context context;
	MyEditText c_phone,c_password;
	User user;
	Button submit;
	MyTitle myTitle;
	String nick="";
	String gender="";
	String password="";
	String act="";
	String response="";
	
	/**
	 * Set in `onCreate`. `onDestroy` clears it only while it still points at that instance, so an
	 * older instance finishing late cannot wipe a newer one.
	 */
	public static RegistPhoneActivity RegistPhoneActivity=null;
	
	static final int PASSWORD=1;
	static final int PHONE=2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_phone);
		context=this;
		RegistPhoneActivity=this;
		myTitle=(MyTitle)findViewById(R.id.title);
		
		user=new User(context);
		// `act` is dereferenced with `equals` below and in `submit`, so the launching request has
		// to supply it.
		act=user.Request("act");
		nick=user.Request("nick");
		gender=user.Request("gender");
	
		c_phone=(MyEditText)findViewById(R.id.c_phone);
		c_phone.addTextChangedListener(new MyTextWatcher());
		c_password=(MyEditText)findViewById(R.id.c_password);
		submit=(Button)findViewById(R.id.submit);
		
		if(user.Request("phone")!=null) c_phone.setText(user.Request("phone"));
		
		// In "regist" mode neither branch matches, so the layout's own hints and title stay.
		if(act.equals("password"))
		{
			c_phone.setHint("请输入注册手机号");
			c_password.setHint("请输入新的登录密码");
			myTitle.setText("设置密码");
		}
		
		if(act.equals("phone"))
		{
			c_phone.setHint("请输入要绑定的手机号");
			c_password.setHint("请设置登录密码");
			myTitle.setText("绑定手机");
		}
	}

	
	public void regist()
	{
		
		String phone=c_phone.getText().toString();
		// Only the length is checked, not the characters: "1380013800" (10 chars) is rejected, and
		// any 11 chars pass.
		if(phone.length()!=11)
		{
			MyToast.show(context,"请输入11位手机号");
			return;
		}
		
		
		password=c_password.getText();
		if(password.equals(""))
		{
			MyToast.show(context, "请设置登录密码");
			return;
		}
	
		// `RegistCodeActivity` receives phone, nick, gender, password and act. `password2` and
		// `phone2` build the same five extras.
		Intent intent = new Intent(context,RegistCodeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("phone", phone);
		bundle.putString("nick", nick);
		bundle.putString("gender", gender);
		bundle.putString("password", password);
		bundle.putString("act", act);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	public void password()
	{
		
		final String phone=c_phone.getText().toString();
		if(phone.length()!=11)
		{
			MyToast.show(context,"请输入11位手机号");
			return;
		}
		
		
		password=c_password.getText();
		if(password.equals(""))
		{
			MyToast.show(context, "请设置登录密码");
			return;
		}
		
		
		
		Load.show(context);
		new Thread(){
			public void run(){		
					// The phone is appended to the query string unencoded, followed by whatever
					// `Config.getParams` returns.
					String url=getString(R.string.server)+"regist/check.jsp?phone="+phone+Config.getInstance(context).getParams();
					// Written on the worker thread and read on the main thread by `password2`
					// after the handler message arrives.
					response=myURL.get(url);
					if(response.equals("error")) handler.sendEmptyMessage(-1);
					else handler.sendEmptyMessage(PASSWORD);
			   }
		  }.start();
		
	}
	
	
	public void password2()
	{
		Load.close();
		// In password mode, "ok" means the number is not yet registered, so registration is
		// offered. Any other reply moves on to the code screen.
		if(response.equals("ok"))
		{
			AskRegist();
			return;
		}
		else
		{
			// Reads the field again when the reply arrives, so an edit made during loading changes
			// the number passed on.
			String phone=c_phone.getText().toString();
			
			Intent intent = new Intent(context,RegistCodeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("phone", phone);
			bundle.putString("nick", nick);
			bundle.putString("gender", gender);
			bundle.putString("password", password);
			bundle.putString("act", act);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			
		}
	}
	
	public void phone()
	{
		final String phone=c_phone.getText().toString();
		if(phone.length()!=11)
		{
			MyToast.show(context,"请输入11位手机号");
			return;
		}
		
		
		password=c_password.getText();
		if(password.equals(""))
		{
			MyToast.show(context, "请设置登录密码");
			return;
		}
		
		Load.show(context);
		new Thread(){
			public void run(){		
				String url=getString(R.string.server)+"regist/check.jsp?phone="+phone+Config.getInstance(context).getParams();
				response=myURL.get(url);
				if(response.equals("error")) handler.sendEmptyMessage(-1);
				else handler.sendEmptyMessage(PHONE);
		   }
      }.start();
		
	}
	
	public void phone2()
	{
		Load.close();
		// The reply means the opposite here: "ok" lets the number be bound, and any other reply
		// means it belongs to another account.
		if(response.equals("ok"))
		{
			String phone=c_phone.getText().toString();
			
			Intent intent = new Intent(context,RegistCodeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("phone", phone);
			bundle.putString("nick", nick);
			bundle.putString("gender", gender);
			bundle.putString("password", password);
			bundle.putString("act", act);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);		
		}
		else
		{
			PhoneExist();
		}
	}
	
	
	public void submit()
	{
		// An `act` that matches none of the three modes makes the submit do nothing.
		if(act.equals("regist")) regist();
		if(act.equals("password")) password();
		if(act.equals("phone")) phone();
	}
	

	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.title_button:
				submit();
				break;
				
			case R.id.submit:
				submit();
				break;		
		}
		
	}

	public void AskRegist()
	{
		final MsgDialog dialog_dialog=new MsgDialog(context,"温馨提示","此手机号尚未注册","","取消","注册");
		// The dialog is made non-dismissable by touch, so the user must pick one of its two
		// buttons. Only the "ok" choice navigates, here to registration with an empty bundle.
		dialog_dialog.setTouch(false);
		dialog_dialog.listener = new MsgDialog.MsgDialogListener() {
			 @Override
			 public void Select(String str) 
			 {
				if(str.equals("ok"))
				{
					Intent intent = new Intent(context,RegistActivity.class);
	   				Bundle bundle = new Bundle();
	   				intent.putExtras(bundle);
	   				context.startActivity(intent);
	   				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			 }
		 };
		 dialog_dialog.show();
	}
	
	public void PhoneExist()
	{
		// Same dialog pattern as `AskRegist`, but "ok" opens the login screen.
		final MsgDialog dialog_dialog=new MsgDialog(context,"温馨提示","此手机号已绑定其他账号","","取消","登录");
		dialog_dialog.setTouch(false);
		dialog_dialog.listener = new MsgDialog.MsgDialogListener() {
			 @Override
			 public void Select(String str) 
			 {
				if(str.equals("ok"))
				{
					Intent intent = new Intent(context,LoginActivity.class);
	   				Bundle bundle = new Bundle();
	   				intent.putExtras(bundle);
	   				context.startActivity(intent);
	   				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			 }
		 };
		 dialog_dialog.show();
	}
	
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case -1:
					Load.close();
					user.NetError();
					break;
				case PASSWORD:
					password2();
					break;
				case PHONE:
					phone2();
					break;
			}
		}
	};

	/**
	 * Keeps the submit button enabled only while the phone field holds exactly 11 chars, matching
	 * the check each mode repeats.
	 */
	private class MyTextWatcher implements TextWatcher
    {
        public MyTextWatcher()
        {
            super();
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
        	
        	String phone=c_phone.getText().toString();
        	if(phone.length()==11) submit.setEnabled(true);
        	else  submit.setEnabled(false);
        
        }
        
    };	

	@Override
	public void onDestroy() {
		if (RegistPhoneActivity == this)
			RegistPhoneActivity = null;
		super.onDestroy();
	}
}
