/*
 * Runs the app-update flow over the network with a main-thread Handler as the hub. check() sends
 * the installed versionCode from a worker thread, and the reply arrives in the shared response
 * field with a CHECK message that leads to check2. Unless the server answers "no", Get asks for
 * release details by device brand and Android release and a GET message leads to Get2, which shows
 * a MsgDialog. Accepting passes the returned url to Action.Do; declining reports the version to
 * the server. A reply of "error" on any request sends -1, which only closes the loading dialog.
 */
package tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dialog.MsgDialog;
import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {
	String response;
	User user;
	public Context context;
	int total=0,load=0;
	String mode="";//版本更新模式
	String uid="",sid="",version_code="",version_name="";
	String brand="";//安卓系统品牌
	String version="";//安卓系统版本号
	/**
	 * These match the what codes that the handler dispatches on.
	 */
	static final int CHECK=0,GET=1,LOAD=2,END=3;
	String file="";
	public Update(Context context){
		this.context=context;
		user=new User(context);
		uid=user.getUID2();
	}
	public void check(){//检测新版本
		Say.show(context,"loading", "检测中...");
		// Stays 0 if the package lookup fails, so the server is asked with version_code=0.
		int v = 0;
		try {
			v = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		final int code=v;
		// 创建子线程，获取版本信息
		new Thread() {
			public void run() {
				String u=context.getString(R.string.server)+"update/check.jsp?version_code="+code;
				response=myURL.get(u);
				if (response.equals("error"))handler.sendEmptyMessage(-1);else handler.sendEmptyMessage(CHECK);
			}
		}.start();// 开启子线程
	}
	public void check2(){//检测了版本后
		Say.close();
		String update="";
		try{
			JSONObject js=new JSONObject(response);
			update=js.getString("update");
		}catch(JSONException e){}
		// A parse failure leaves update empty, which is handled like an available update.
		if (update.equals("no"))
			Say.show(context,"ok", "当前已经是最新版本");
		else {//开始获取新的版本
			Get();
		}
	}
	public void Get(){//按手机品牌和安卓版本号获取新版本信息
		brand=Build.BRAND.toLowerCase();
		version=Build.VERSION.RELEASE;
		new Thread() {
			public void run() {
				String u=context.getString(R.string.server)+"update/get.jsp?";
				// The timestamp gives each request a distinct query string.
				String param="uid="+uid+"&brand="+brand+"&version="+version+"&t="+System.currentTimeMillis();
				u+=param;MyLog.show(u);
				response=myURL.get(u);
				if (response.equals("error"))handler.sendEmptyMessage(-1);else handler.sendEmptyMessage(GET);
			}
		}.start();// 开启子线程
	}
	public void Get2(){
		 if (context==null)return;
		 String content="";
		 try{
			 JSONObject js=new JSONObject(response);
			 version_code=js.getString("version_code");
			 mode=js.getString("mode");
			 file=js.getString("url");
			 content=js.getString("content");
			 // The server sends content URL-encoded; if parsing fails the fields keep their
			 // earlier values.
			 content=URLDecoder.decode(content,"UTF-8");
		 }catch(JSONException|UnsupportedEncodingException e){
		 }
		 MsgDialog dialog;
		 // Force mode passes an empty cancel label, and with touch and back disabled the user's
		 // choice comes from the dialog's buttons.
		 if (mode.equals("force"))dialog=new MsgDialog(context,"检测到新版本",content,"","立即更新");
		 else dialog=new MsgDialog(context,"检测到新版本",content,"以后再说","立即更新");
		 dialog.setTouch(false);dialog.setBackAble(false);//屏蔽点击以外和返回键
		 dialog.listener=new MsgDialog.MsgDialogListener(){
				@Override
				public void Select(String str) {
					if (str.equals("ok")){//立即更新
						// Both choices reset the shared Tab.SHOW flag before acting.
						Tab.SHOW=true;
						Start();
					}if (str.equals("cancel")){//拒绝版本更新
						Tab.SHOW=true;
						VersionCancel();//记录拒绝升级
					}
				}};
		 dialog.show();
	}
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		   public void handleMessage(Message msg) {
	    	   switch (msg.what){
	    	   	case -1:Say.close();break;
	    	   	case CHECK:check2();break;
	    	   	case GET:Get2();break;
	    	   }
	       };
	};
	public void VersionCancel(){//拒绝版本更新，通知服务器
		new Thread() {
			public void run() {
				// Overwrites the shared response; only an "error" reply is acted on.
				String u=context.getString(R.string.server)+"update/cancel.jsp?version_code="+version_code+"&uid="+uid;
				response=myURL.get(u);
				if (response.equals("error"))handler.sendEmptyMessage(-1);
			}
		}.start();// 开启子线程
	}
	public void Start() {
		int v=Build.VERSION.SDK_INT;
		Action action=new Action(context);
		action.Do(file);
	}
}
