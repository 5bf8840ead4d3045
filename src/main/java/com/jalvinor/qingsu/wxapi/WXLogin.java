/*
 * Drives WeChat login against the app's server in three asynchronous round trips, each fetched on
 * a new thread and delivered back through handler by message code. check asks whether to show the
 * WeChat button and privacy tick; start fetches the appid, stores it as a cookie and sends a
 * SendAuth request; Login trades WeChat's code for account data, which Login2 uses to pick the
 * next screen. The appid, state and profile fields are static, so the fresh instance built in
 * WXEntryActivity still sees what the starting instance set. All three requests of an instance
 * share the response field.
 */
package com.jalvinor.qingsu.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalvinor.qingsu.AccountActivity;
import com.jalvinor.qingsu.LoginActivity;
import com.jalvinor.qingsu.MainActivity;
import com.jalvinor.qingsu.MainPage;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.RegistActivity;
import com.jalvinor.qingsu.RegistFileActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Cookie;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class WXLogin {

	private static IWXAPI api;
	/**
	 * Message codes for handler; -1 marks a failed fetch.
	 */
	static final int CHECK = 1;
	static final int CONF = 2;
	static final int LOGIN = 3;
	
	public static String appid = "YOUR_WX_APP_ID";
	public static String openid = "";
	public static String nick = "";
	public static String head = "";
	
	Context context;
	CheckBox c_agree;
	String response = "",uid;
	int version_code = 0;
	String version_name = "",role="",sid = "",act = "",gender = "";
	View view;
	
	private static WXLogin instance;

	User user;
	public WXLogin(final Context context) {
		this.context = context;
		user = new User(context);

	}
	
	/**
	 * Sends uid, version, android id and channel to the server; check2 parses the reply on the
	 * handler's thread because it touches views. Any exception while building the request is
	 * dropped.
	 */
	public void check(final View view,final CheckBox c_agree) {
		try {

			getVersion();
			uid = user.getUID2();
			this.view = view;
			this.c_agree = c_agree;
			String android_id = user.getAid();
			String channel = user.getChannel();
			final String url = context.getString(R.string.server)+"login/wx.show.jsp?uid="+uid+"&version_code="+version_code+
					"&version_name="+version_name+"&android_id="+android_id+"&channel="+channel+"&t="+System.currentTimeMillis();	
			new Thread(){
				public void run(){
					response = myURL.get(url);

					if (response.equals("error")) {
						handler.sendEmptyMessage(-1);
					}else {
						handler.sendEmptyMessage(CHECK);
					}
				}
			}.start();
		} catch (Exception e) {

		}
	}
	
	/**
	 * The privacy flag can only tick the box, never untick it; a show value other than "yes" or
	 * "no" leaves the view as it is, and a missing key skips the rest.
	 */
	public void check2() {
		try {
			JSONObject obj = new JSONObject(response);
			final String show = obj.getString("show");
			String privacy = obj.getString("privacy");
			if (privacy.equals("true")) c_agree.setChecked(true);
			if (show.equals("no")) view.setVisibility(View.GONE);
			if (show.equals("yes")) view.setVisibility(View.VISIBLE);
			
		} catch (JSONException e) {

		}
	}
	
	public void getVersion() {
		try {
			
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version_code = packageInfo.versionCode;
			version_name = packageInfo.versionName;
		} catch (Exception e) {

		}
	}
	
	/**
	 * Sent as the auth request's state and read again in Login2, where "pay" sends a resolved
	 * WeChat identity to AccountActivity.
	 */
	public static String state = "";
	
	/**
	 * Clears login_act, which Login2 later compares against "MainActivity" to choose the screen to
	 * open.
	 */
	public void start(String _state) {
		state = _state;
		WxConf(state);
		user.setCookie("login_act", "");
	}
	
	/**
	 * Waits for the login_act cookie to be saved before fetching the config, so Login2 reads the
	 * caller's value.
	 */
	public void start(final String _state, final String act) {
		state = _state;
		user.setCookie("login_act", act, new Cookie.CookieListener() {
			public void complete() {
				WxConf(_state);
			}
		});
	}
	
	
	/**
	 * Each call builds a new WXLogin and overwrites instance; no earlier one is reused.
	 */
	public static WXLogin getInstance(Context context) {
		instance = new WXLogin(context);
		return instance;
	}
	
	public void WxConf(String _state) {
		state = _state;
		final String url = context.getString(R.string.server)+"login/wx.conf.jsp?t="+System.currentTimeMillis()+"&app="+context.getPackageName();	
		new Thread(){
			public void run(){
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(CONF);
				}
			}
		}.start();
	}
	
	/**
	 * The auth request goes out only after the appid cookie is written, because WXEntryActivity
	 * reads that cookie to build its own API object for the callback.
	 */
	public void WxConf2() {
		try {
			JSONObject obj = new JSONObject(response);
			appid = obj.getString("appid");
			user.setCookie("appid", appid, new Cookie.CookieListener() {
				public void complete() {
					api = WXAPIFactory.createWXAPI(context, appid, false);
					SendAuth.Req req=new SendAuth.Req();
					req.scope="snsapi_userinfo";
					req.state=state;
					api.sendReq(req);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void Login(String code) { 
		final String url = context.getString(R.string.server)+"/login/wx.jsp?appid="+appid+"&code="+code;

		Log.e("--", "--appid:"+appid);
		new Thread(){
			public void run(){
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(LOGIN);
				}
			}
		}.start();
	}
	
	public void Login2() {
		try {
			JSONObject obj = new JSONObject(response);
			uid = obj.getString("uid");
			role = obj.getString("role");
			sid = obj.getString("sid");
			
			openid = obj.getString("openid");
			nick = obj.getString("nick");
			head = obj.getString("head");
			
			user.setCookie("wx_openid", openid);
			user.setCookie("wx_nick", nick);
			user.setCookie("wx_head", head);

			Log.e("-", "appid:"+appid);
			if (WXRedirectActivity.WXRedirectActivity != null) WXRedirectActivity.WXRedirectActivity.finish();	
			// An empty openid is treated as a failed login; the raw response is passed to
			// LoginActivity as "data".
			if (openid.equals("")) {

				Log.e("--", "appid:微信登录失败");
				MyToast.show(context, "微信登录失败");
				user.setCookie("login_act", "MainActivity");
				Intent lintent = new Intent(context,LoginActivity.class);
				Bundle lbundle = new Bundle();
				lbundle.putString("data", response);
				lintent.putExtras(lbundle);
				context.startActivity(lintent);
				return;
			}
			// The pay flow stops here: it needs only the WeChat identity stored above, so the uid
			// check and session cookies are skipped.
			if (state.equals("pay")) {
				AccountActivity.WX = true;
				Intent lintent = new Intent(context,AccountActivity.class);
				Bundle lbundle = new Bundle();
				lintent.putExtras(lbundle);
				context.startActivity(lintent);
				return;
			}
			// A uid of "0" is handled as a failed login, the same way as an empty openid.
			if (uid.equals("0")) {

				Log.e("--", "appid:微信登录失败");
				MyToast.show(context, "微信登录失败");
				user.setCookie("login_act", "MainActivity");
				Intent lintent = new Intent(context,LoginActivity.class);
				Bundle lbundle = new Bundle();
				lbundle.putString("data", response);
				lintent.putExtras(lbundle);
				context.startActivity(lintent);
				return;
			}
			
			act = obj.getString("act");
			nick = obj.getString("nick");
			gender = obj.getString("gender");
			
			user.setCookie("sid", sid);
			user.setCookie("uid", ""+uid);
			// Routing waits for the role cookie to be saved; "login" closes the old screens first,
			// while "regist" opens the profile form with WeChat's nick and gender and closes them
			// only afterwards. The casts need context to be an Activity.
			user.setCookie("role", role,new Cookie.CookieListener() {
				
				public void complete() {
					
					if (act.equals("login")) {     
						FinishAll();
						String login_act = user.getCookie2("login_act");
						MyLog.show("act:"+login_act);  
						if (login_act.equals("MainActivity")) {  
							Intent mintent = new Intent(context,MainActivity.class);
							context.startActivity(mintent);
							((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
						}else {
							MyToast.showOK(context, "登录成功");
							
							if (MainPage.MainPage != null) MainPage.MainPage.init();
						}   
					}
					if (act.equals("regist")) {
						Intent rintent = new Intent(context,RegistFileActivity.class);
						Bundle lbundle = new Bundle();
						lbundle.putString("nick", nick);
						lbundle.putString("gender", gender);
						rintent.putExtras(lbundle);
						context.startActivity(rintent);
						((Activity) context).overridePendingTransition(0, 0);
						FinishAll();
					}

				}
			});
			
		} catch (Exception e) { 
			MyLog.show(e.toString());
			if (WXRedirectActivity.WXRedirectActivity != null) WXRedirectActivity.WXRedirectActivity.finish();
			MyToast.show(context, "微信登录失败");
		}
	}
	
	/**
	 * Finishes whichever of these activities currently holds a live static reference.
	 */
	public void FinishAll() {
		if (MainActivity.MainActivity != null) MainActivity.MainActivity.finish();
		if (LoginActivity.LoginActivity != null) LoginActivity.LoginActivity.finish();
		if (RegistActivity.RegistActivity != null) RegistActivity.RegistActivity.finish();
	}
	
	/**
	 * Created with no looper argument, so it runs messages on the thread that built this object;
	 * the view work in check2 and Login2 depends on that being the main thread.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case CHECK:
				check2(); 
				break;
				
			case CONF:
				WxConf2();
				break;
				
			case LOGIN:
				Login2();
				break;
				
			case -1:
				user.NetError();
				break;
			}
		};
	};
	
}
