/*
 * Launch screen that gates entry to the app: unless a chat is active, it may show a first-run
 * agreement dialog and then poll the server's block/check.jsp. It polls until the reply's state is
 * "ok" or the reply contains "exit". An "ok" reply leads to check, which sends device and version
 * details to login/check.jsp and opens MainPage with that reply; an "exit" reply clears part of
 * the stored session and opens BlockActivity. Network calls run on worker threads that store their
 * reply in response and post to handler, so Block2 and checked run on the main thread; failures
 * and unrecognized replies retry Block every 2 seconds.
 */
package com.jalvinor.qingsu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.chat.ChatActivity;
import com.chat.ChatService;
import com.dialog.FirstDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.bramerel.Pic;
import com.set.Rom;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tools.BarUtils;
import tools.Config;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class MainActivity extends Activity {
	String response="";
	String url="";
	String uid="";
	int version_code=0;
	String version_name="";
	public String leave="leave";
	User user;
	Context context;
	TextView c_second;
	final static int BLOCK=1;
	final static int CHECK=2;
	final static int TIMER=3;
	Timer timer=null;
	/**
	 * Countdown start for the skip label; Timer lowers it once per tick and never below 0.
	 */
	int second=3;
	String state="";
	public static boolean click_main=false;
	/**
	 * Static handle on the live instance, used by LoginActivity.FinishAll; cleared in onDestroy
	 * only if it still points here.
	 */
	public static MainActivity MainActivity;
	long start_second;
	long time1;
	long time2;
	
	
	/**
	 * Opens SetActivity with fixed uid values, the main_home id and a one-element Pic list, cast
	 * to Serializable for the bundle.
	 */
	public void Temp(){
		MyLog.show("temp");
		Intent intent=new Intent(context,SetActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("uid","1001");
		bundle.putString("uid2","1001");
		bundle.putInt("id",R.id.main_home);
	    
		List<Pic>pics=new ArrayList<Pic>();
		Pic pic=new Pic("");
		pics.add(pic);
		
		bundle.putSerializable("pics",(Serializable) pics);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		context=this;
		user=new User(MainActivity.this);
		MainActivity=this;
		
		BarUtils.setBarTransparent(MainActivity);
    	
		//启动之前的页面
		if((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
            return;
        }
		
		uid=user.getUID2();
		state=user.getCookie("state");
		if(state==null)state="";
		start_second=System.currentTimeMillis()/1000;
		
		// ChatService.state "chat" goes straight to ChatActivity; a stored "block" state skips the
		// first-run dialog and the countdown label.
		if(ChatService.state.equals("chat")){
			Chat();
		}else if(state.equals("block")){
			finish();
			Block();
		}else{
			c_second=(TextView)findViewById(R.id.c_second);
			getVersion();
			// The first-run dialog appears until its "ok" answer stores the "first" cookie; later
			// launches go straight to Block.
			if(user.getCookie("first")==null){
				first();
			}else{
				Block();
			}
		}
	}
	
	public void first(){
		String url=context.getString(R.string.server)+"doc/first.jsp";
		FirstDialog dialog=new FirstDialog(context,"平台协议及隐私政策",url,"暂不使用","同意");
		dialog.listener=new FirstDialog.FirstDialogListener() {
			public void Select(String act){
				if(act.equals("cancel")){
					finish();
				}
				if(act.equals("ok")){
					user.setCookie("first", "ok");
					Block();
				}
			}
		
		};
		// Back and touch are both set off before showing, so the dialog's Select answer decides
		// whether the app continues.
		dialog.setBackAble(false);
		dialog.setTouch(false);
		dialog.show();
	}

	public static String getHarmonyVersion() {
        // Returns "0" when the property is absent or cannot be read.
        String ret = getProp("hw_sc.build.platform.version", "0");
        return ret;
	}
    
    private static String getProp(String property, String defaultValue) {
	    String value = defaultValue;
	    try {
	        // android.os.SystemProperties is not part of the public API, so get(String) is reached
	        // by reflection; any Throwable is printed and the default is returned.
	        Class<?> clz = Class.forName("android.os.SystemProperties");
	        Method get = clz.getDeclaredMethod("get", String.class);
	        value = (String) get.invoke(clz, property);
	        // Both an empty and a null result fall back to defaultValue.
	        if (TextUtils.isEmpty(value)) {
	        	value = defaultValue;
	        }
	    } catch (Throwable e) {
	        e.printStackTrace();
	    }
	    return value;
    }
	
	public void Block(){
		getVersion();
		String channel=user.getChannel();
		String aid=user.getAid();
		String net_type=NetType(context);
		// The Android id is sent twice, as android_id and as aid; net_type is always "mobile"
		// because NetType returns a constant.
		url=getString(R.string.server)+"block/check.jsp?uid="+uid+"&version_code="+version_code+"&version_name="+version_name+"&android_id="+aid+"&channel="+channel+"&net_type="+net_type+"&aid="+aid;
		Log.e("--block--","-----*****************"+url);
		new Thread(){
	        public void run() {
	            response=myURL.get(url);
	            handler.sendEmptyMessage(BLOCK);
	        }
	    }.start();
	}
	
	public void Block2(){
		// On network failure this asks for ACCESS_NETWORK_STATE with request code 1 and retries
		// after 2000 ms, looping until a reply arrives.
		if(response.equals("error")){
			String ss=new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
			MyToast.show(context,"访问网络失败，请允许使用移动网络");
			ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.ACCESS_NETWORK_STATE},1);
			new Handler().postDelayed(new Runnable(){    
			    public void run() {    
			    	Block();
			    }   
			}, 2000);
		}else{
			// This local state hides the field; unparseable JSON or a missing key leaves it empty,
			// which leads to a retry.
			String state="";
			try {
				JSONObject json=new JSONObject(response);
				state=json.getString("state");
			} catch (JSONException e) {
				
			}
			// An "ok" state is saved as the state cookie, which a later launch reads in onCreate.
			if(state.equals("ok")){
				user.setCookie("state","ok");
				check();
			}else{
				// Any occurrence of "exit" in the raw text counts, e.g. a reply with state "exit"
				// goes to Leave; anything else, such as "{}", retries every 2 seconds.
				if(response.indexOf("exit")!=-1){
					Leave();
				}else{
					new Handler().postDelayed(new Runnable(){    
					    public void run() {    
					    	Block();
					    }   
					}, 2000);
				}
			}
		}
	}
	
	public void Chat(){
		Intent intent=new Intent(context,ChatActivity.class);
		Bundle bundle=new Bundle();
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	public void StartTimer(){
		timer=new Timer();
		// Fires immediately and then every 1000 ms; the tick is posted to handler so Timer updates
		// the label on the main thread.
		timer.schedule(new TimerTask(){
			public void run(){
				handler.sendEmptyMessage(TIMER);
			}
		}, 0,1000);
	}
	
	public void Timer(){
		second--;
		if(second<0)second=0;
		c_second.setText("跳过("+second+")");
	}
	
	public void Leave(){
		// Stops the services and MQTT and clears role, gender and new_letter; sid and uid stay
		// stored. BlockActivity receives the raw block reply as str.
		ServiceUtils.getInstance(context).ForceStopAllService();
		user.setCookie("role",null);
  		user.setCookie("gender",null);
  		user.setCookie("new_letter",null);
  		Mqtt.getInstance(context).close();
  		Intent intent=new Intent(context,BlockActivity.class);
		Bundle bundle=new Bundle();
			bundle.putString("state","block");
			bundle.putString("str",response);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		finish();
	}
	
	public void Enter(){
		// The state field is set to "ok" by check's worker thread just before it posts CHECK, so
		// this branch follows every completed check.
		if(state.equals("ok")){
			String page=user.Request("page");
			Intent intent=new Intent(context,MainPage.class);
			Bundle bundle=new Bundle();
			bundle.putString("data", response);
			// Only a page value of "home" preselects main_home; the login/check.jsp reply is
			// passed on as data.
			if(page!=null && page.equals("home")){
				bundle.putInt("id", R.id.main_home);
			}
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			finish();
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -1:
				user.NetError();
				break;
			case BLOCK:
				Block2();
				break;
			case CHECK:
				checked();
				break;
			case TIMER:
				Timer();
				break;
			}
		}
	};
	
	
	
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
			// Tapping the root view or the skip label restarts the block check.
			case R.id.root:
			case R.id.c_second:
				Block();
				break;
		}
	}
	
	public void check(){
		time1=System.currentTimeMillis()/1000;
		
		String brand="";
		String version="";
		String product="";
		String channel=user.getChannel();
		String build_serial="";
		String Network="";
		try{
			brand=Build.BRAND.toLowerCase();
			version=Build.VERSION.RELEASE;
			product=Uri.encode(Build.PRODUCT);
			channel=user.getChannel();
			build_serial=Build.SERIAL;
			// A SecurityException or any other failure keeps the defaults gathered so far; a null
			// operator name becomes empty.
			Network=((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName();
			if(Network==null)Network="";
		}catch(SecurityException e){
			
		}catch(Exception e){
			
		}
		try {
			Network=URLEncoder.encode(Network, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		String device_id="";
		String sim_serial="";
		String mac="";
		
		// After URL encoding, every '%' is turned into '@', e.g. "%E4%B8" is sent as "@E4@B8";
		// device_id, sim_serial and mac are always sent empty.
		String params="&product="+product+"&device_id="+device_id+"&sim_serial="+sim_serial+"&network="+Network.replaceAll("%","@")+"&android_id="+user.getAid()+"&build_serial="+build_serial+"&mac="+mac+"&channel="+channel+"&brand="+brand+"&version="+version+"&rom="+new Rom().rom;
		
		getVersion();
		url=getString(R.string.server)+"login/check.jsp?uid="+uid+"&version_code="+version_code+"&version_name="+version_name+params+Config.getInstance(context).getParams();
		
		url=url+"&harmony="+getHarmonyVersion();
		url=url+"&display="+Uri.encode(Build.DISPLAY);
		MyLog.show(url);
		new Thread(){
	        public void run() {
	            response=myURL.get(url);
	            // state becomes "ok" whatever the reply, including "error", so Enter always opens
	            // MainPage with the reply as data.
	            state="ok";
	           handler.sendEmptyMessage(CHECK);
	        }
	    }.start();
	}
	
	public void checked(){
		long now=System.currentTimeMillis()/1000;
		Enter();
	}
	
	/**
	 * On failure version_code and version_name keep their earlier values, initially 0 and "".
	 */
	public void getVersion(){
		try{
			PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			version_code=info.versionCode;
			version_name=info.versionName;
		}catch(Exception e){
			
		}
	}
	
	public String NetType(Context context) {
		String result="mobile";
        return result;
    }
	
	

	@Override
	public void onDestroy() {
		if (MainActivity == this)
			MainActivity = null;
		super.onDestroy();
	}
}
