/*
 * Login screen that signs a user in three ways: by SMS code, handed to RegistCodeActivity; by
 * phone and password, sent to the server's login/login.do.jsp; or through WXLogin. The type field
 * decides which controls are visible and which action AgreeAsk retries. Every route needs the
 * agreement checkbox first; when it is clear, AgreeAsk shows the terms and, on agreement, ticks
 * the box and reruns the blocked action. The password request runs on a worker thread that stores
 * the reply in response and posts to handler, whose Login2 saves the sid, uid and role cookies and
 * closes other open screens.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyTitle;
import com.my.Pop;
import com.jalvinor.qingsu.wxapi.WXLogin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tools.Alert;
import tools.Config;
import tools.Cookie;
import tools.MyToast;
import tools.Say;
import tools.User;
import tools.myURL;

public class LoginActivity extends MyActivity {
	TextView c_privacy;
	CheckBox c_agree;
	MyEditText c_phone;
	MyEditText c_password;
	View c_forget;
	View btn_code;
	View btn_login;
	ImageView c_wx;
	MyTitle c_title;
	TextView c_inviter;
	LinearLayout agree_div;
	User user;
	String response;
	/**
	 * type holds either "code" or "password" and decides what TypeChange switches to and what
	 * AgreeAsk reruns.
	 */
	String cur="";
	String type="";
	Context context;
	/**
	 * Static handle on the live instance, set in onCreate and cleared in onDestroy, so other
	 * screens can reach this one.
	 */
	public static LoginActivity LoginActivity;
	/**
	 * Message codes for handler; -1 is used for a network failure.
	 */
	final static int LOGIN=1;
	final static int WX=2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		LoginActivity=this;
		context=this;
		user=new User(LoginActivity.this);
		
		c_title=(MyTitle)findViewById(R.id.title);
		btn_code=findViewById(R.id.btn_code);
		btn_login=findViewById(R.id.btn_login);
		c_forget=findViewById(R.id.c_forget);
		agree_div=findViewById(R.id.agree_div);
		c_inviter=findViewById(R.id.c_inviter);
		c_phone=(MyEditText)findViewById(R.id.c_phone);
		c_privacy=findViewById(R.id.privacy);
		c_password=(MyEditText)findViewById(R.id.c_password);
		c_agree=findViewById(R.id.c_agree);
		c_wx=findViewById(R.id.c_wx);
		
		String privacy="同意<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+context.getString(R.string.server)+"doc/service.jsp'>《用户服务协议》</a>和<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+context.getString(R.string.server)+"doc/privacy.jsp'>《隐私政策》</a>";
		c_privacy.setText(user.readHTML(privacy));
		c_privacy.setMovementMethod(LinkMovementMethod.getInstance());
		
		WXLogin.getInstance(context).check(c_wx,c_agree);
		
		
		// A missing inviter cookie counts as "0" and is not shown; any other value is shown with a
		// "v" prefix, e.g. "25" becomes "v25".
		String inviter=user.getCookie("inviter");
		if(inviter==null)inviter="0";
		if(!inviter.equals("0"))c_inviter.setText("v"+inviter);
		
		// Code mode is the default; only a request value of exactly "password" starts in password
		// mode.
		type="code";
		if(user.Request("type")!=null){
			type=user.Request("type");
		}
		if(type.equals("password")){
			TypePassword();
		}else{
			TypeCode();
		}
	}
	
	public void TypePassword(){
		type="password";
		c_password.setVisibility(View.VISIBLE);
		btn_code.setVisibility(View.GONE);
		btn_login.setVisibility(View.VISIBLE);
		c_forget.setVisibility(View.VISIBLE);
		c_title.setButton("使用验证码登录");
	}
	public void TypeCode(){
		type="code";
		c_password.setVisibility(View.GONE);
		btn_code.setVisibility(View.VISIBLE);
		btn_login.setVisibility(View.GONE);
		c_forget.setVisibility(View.GONE);
		c_title.setButton("使用密码登录");
	}
	/**
	 * Flips between the two modes; TypeCode and TypePassword already set type and the title
	 * button, so the extra lines here repeat the same state.
	 */
	public void TypeChange(){
		if(type.equals("password")){
			type="code";
			TypeCode();
			c_title.setButton("使用密码登录");
		}else{
			type="password";
			TypePassword();
			c_title.setButton("使用验证码登录");
		}
	}
	
	/**
	 * wx picks which action to rerun after agreement: the WXLogin start when true, otherwise
	 * code() or Login() depending on type. Only the "ok" answer does anything, and the box is
	 * ticked before the rerun, so the retried call passes its agreement check instead of prompting
	 * again.
	 */
	public void AgreeAsk(final boolean wx){
		String privacy="<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+context.getString(R.string.server)+"doc/service.jsp'>《用户服务协议》</a>和<a href='yunqingsu://com.jalvinor.qingsu.Web?url="+context.getString(R.string.server)+"doc/privacy.jsp'>《隐私政策》</a>";
		MsgDialog dialog=new MsgDialog(context,"提示","登录和注册需要同意"+privacy,"不同意","同意");
		dialog.listener=new MsgDialog.MsgDialogListener(){
			public void Select(String button){
				if(button.equals("ok")){
					c_agree.setChecked(true);
					if(!wx){
						if(type.equals("code")){
							code();
						}else{
							Login();
						}
					}else{
						WXLogin.getInstance(context).start("login","MainActivity");
					}
				}
			}
		};
		dialog.show();
	}
	
	public void code(){
		String phone=c_phone.getText();
		// The length must be exactly 11 characters; no other format check is made here.
		if(phone.length()!=11){
			MyToast.show(context, "请输入11位手机号");
		}else{
			if(!c_agree.isChecked()){
				AgreeAsk(false);
			}else{
				// The code is not requested here; RegistCodeActivity receives act "login" and the
				// phone and carries on from there.
				Intent intent=new Intent(context,RegistCodeActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("act", "login");
				bundle.putString("phone", phone);
				intent.putExtras(bundle);
				context.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			}
		}
	}
	
	public void Login(){
		final String phone=c_phone.getText();
		String password=c_password.getText();
		// Phone and password are URL-encoded through enc before Config's extra parameters are
		// appended; the URL is built before validation but only used once both fields are
		// non-empty.
		final String url=getString(R.string.server)+"login/login.do.jsp?phone="+enc(phone)+"&password="+enc(password)+Config.getInstance(context).getParams();
		if(phone.equals("")){
			Say.show(context,"info","请输入手机号");
			Focus(c_phone);
		}else if(password.equals("")){
			Say.show(context,"info","请输入密码");
			Focus(c_password);
		}else{
			// Returns early; AgreeAsk calls Login again once the user agrees.
			if(!c_agree.isChecked()){
				AgreeAsk(false);
				return;
			}
			Pop.show(context,"loading","登录中");
			new Thread(){
		        public void run() {
		            // myURL.get signals failure with the literal reply "error", which is mapped to
		            // message -1; anything else goes on to Login2 for parsing.
		            response=myURL.get(url);
		            if(response.equals("error")){
		            	handler.sendEmptyMessage(-1);
		            }else{
		            	handler.sendEmptyMessage(LOGIN);
		            }
		        }
		    }.start();
		}
	}
	
	/**
	 * Created during field setup on the main thread, so handleMessage runs on the UI thread, where
	 * Login2 may close the popup and touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -1:
				user.NetError();
				break;
			case LOGIN:
				Login2();
				break;
			}
		}
	};
	
	
	public void Login2(){
		// Closes the "登录中" loading popup opened in Login before the reply is examined.
		Pop.close();
		try {
			// The reply must carry uid, sid, msg and role; a missing key throws JSONException and
			// ends in NetError.
			JSONObject json=new JSONObject(response);
			String uid=json.getString("uid");
			String sid=json.getString("sid");
			String msg=json.getString("msg");
			String role=json.getString("role");
			
			// A uid of 1 or more means success; e.g. uid "0" falls to the else branch and shows
			// the server's msg.
			if(Integer.valueOf(uid)>=1){
				user.setCookie("sid",sid);
				user.setCookie("uid",uid);
				// Navigation waits for the role cookie's completion callback, so the cookies are
				// saved before screens are closed or reopened.
				user.setCookie("role",role,new Cookie.CookieListener() {
					@Override
					public void complete() {
						String act=user.Request("act");
						if(act==null)act="";
						FinishAll();
						// With act "main" a fresh MainActivity is started; otherwise the existing
						// MainPage, if any, is reinitialized and a success popup is shown.
						if(act.equals("main")){
							Intent intent=new Intent(context,MainActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
						}else{
							if(MainPage.MainPage!=null)MainPage.MainPage.init();
							Pop.show(context, "ok2", "登录成功");
						}
					}
				});
			}else{
				Alert.show(context, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			user.NetError();
		}
	}
	/**
	 * Finishes whichever of these screens still has a live static instance, so the signed-in flow
	 * starts without stale screens behind it.
	 */
	public void FinishAll(){
		Say.close();
		if(MainActivity.MainActivity!=null)MainActivity.MainActivity.finish();
		if(FileActivity.FileActivity!=null)FileActivity.FileActivity.finish();
		if(PhoneActivity.PhoneActivity!=null)PhoneActivity.PhoneActivity.finish();
		if(RegistActivity.RegistActivity!=null)RegistActivity.RegistActivity.finish();
		if(RegistPhoneActivity.RegistPhoneActivity!=null)RegistPhoneActivity.RegistPhoneActivity.finish();
	}
	
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title_button:
				TypeChange();
				break;
			case R.id.c_agree:
				// Inverts the checkbox's current state.
				if(c_agree.isChecked()){
					c_agree.setChecked(false);
				}else{
					c_agree.setChecked(true);
				}
				break;
			case R.id.c_wx:
				// WXLogin starts only once the box is ticked; otherwise AgreeAsk(true) asks first
				// and starts it on agreement.
				if(!c_agree.isChecked()){
					AgreeAsk(true);
				}else{
					WXLogin.getInstance(context).start("login","MainActivity");
				}
				break;
			case R.id.btn_code:
				code();
				break;
			case R.id.btn_login:
				Login();
				break;
			case R.id.c_forget:
				Forget();
				break;
		}
	}
	
	//修改密码
	public void Forget(){
		Intent intent=new Intent(context,RegistPhoneActivity.class);
		Bundle bundle=new Bundle();
		// The typed phone is passed with act "password" so RegistPhoneActivity runs its
		// password-reset flow.
		bundle.putString("phone", c_phone.getText().toString());
		bundle.putString("act","password");
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	/**
	 * Encodes as UTF-8, which every Java platform must support, so the fallback that returns the
	 * raw string is not reached in practice.
	 */
	private static String enc(String s){
		try {
			return URLEncoder.encode(s,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	/**
	 * Makes the field focusable, including in touch mode, before requesting focus so the cursor
	 * lands on the empty field.
	 */
	public void Focus(MyEditText edit){
		edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        edit.requestFocusFromTouch();
	}
	
	/**
	 * Moves 10 px to the right and back, CycleTimes cycles per 1000 ms run, repeating up to 100000
	 * times.
	 */
	public static Animation shakeAnimation(int CycleTimes){
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(CycleTimes));
        translateAnimation.setRepeatCount(100000);
        translateAnimation.setDuration(1000); 
        return  translateAnimation;
    }
	
	//震动
	public void shake() {
		// Hides the soft keyboard so the agreement row is visible, then waits 300 ms before
		// playing the checkbox animation on it.
		MyToast.show(context,"请先勾选同意《用户服务协议》和《隐私政策》");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);
	    new Handler().postDelayed(new Runnable(){    
		    public void run() {    
		    	agree_div.startAnimation(AnimationUtils.loadAnimation(context, R.anim.checkbox));
		    }   
	    }, 300);
	}

	@Override
	public void onDestroy() {
		// Clears the static handle only if it still points here, so destroying an older instance
		// cannot clear a newer one.
		if (LoginActivity == this)
			LoginActivity = null;
		super.onDestroy();
	}
}
