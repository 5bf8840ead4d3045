/*
 * Backs the settings screen. It shows the cache size, flags a newer app version and routes each
 * tapped row to a sub-screen, a server web page, cache clearing, logout or account deletion.
 * Background threads in Size, check and LogOff write their results into the fields size and
 * response. Each then posts a SIZE, CHECK or LOGOFF code to the main-thread handler, which calls
 * Sized, check2 or LogOff2 to update the UI. Clearing, exit and deletion each go through a
 * MsgDialog confirmation that acts only on the value "ok".
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dialog.MsgDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.my.MyActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Clear;
import tools.Cookie;
import tools.Menu;
import tools.Title;
import tools.Update;
import tools.User;
import tools.myURL;

public class SettingsActivity extends MyActivity{
	Context context;
	/**
	 * Set in onCreate to the latest created instance, so other classes can reach the current
	 * settings screen through this static field.
	 */
	public static SettingsActivity SettingsActivity_2=null;
	String sid="";
	String uid="";
	Handler handler;
	String response;
	Menu home_clear,home_update,home_suggest,home_contact,home_help,home_exit;
	/**
	 * Message codes passed from worker threads to the handler; each maps to the main-thread method
	 * that finishes that task.
	 */
	static final int SIZE=1;
	static final int CHECK=2;
	static final int LOGOFF=3;
	/**
	 * Cache size in megabytes. The thread in Size writes it, then Sized rounds it in place on the
	 * main thread.
	 */
	double size=0D;
	String role;//保存角色信息
	User user;
	Title title;
	int version_code=0;
	String version_name="",rom="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings);
	    context=this;response="";
	    SettingsActivity_2=this;
	    
	    user=new User(this);
	    sid=user.getSID();
	    uid=user.getUID();
	    
	    // Built on the main thread in onCreate, so handleMessage runs on the UI thread while the
	    // worker threads only post codes.
	    handler=new Handler()
		{
		    public void handleMessage(Message msg)
		    {
		    	switch(msg.what)
		    	{
		    	case SIZE:Sized();break;
		    	case CHECK:check2();break;
		    	case LOGOFF:LogOff2();break;
		    	}
		    	
		    }
		};
		
		// Must run before Size and check start, because Sized and check2 write into the Menu rows
		// that initView looks up.
		initView();
		Size();
		check();
		// The role is used only later, as the query value when building the contact page URL.
		role=user.getCookie("role");//角色
		
	}

	/**
	 * Binds only the clear, update, contact, suggest and exit rows to fields; other rows are
	 * reached solely by id in onClick.
	 */
	public void initView()
	{
		home_clear=(Menu)findViewById(R.id.home_clear);
		home_update=(Menu)findViewById(R.id.home_update);
		home_contact=(Menu)findViewById(R.id.home_contact);
		home_suggest=(Menu)findViewById(R.id.home_suggest);
		home_exit=(Menu)findViewById(R.id.home_exit);
	}
	
	public void Size()
	{
		new Thread()
		{
			public void run()
            {
				// Walks the cache tree off the main thread, since the recursive scan touches every
				// file under the directory.
				size=getDirSize(user.CacheDir());//总大小
				handler.sendEmptyMessage(SIZE);
            }
		}.start();
	}
	
	public void Sized()
	{
		int color = getResources().getColor(R.color.grey);  	
    	// Rounds to two decimals, for example 3.14159 becomes 314.159 plus 0.5, truncated to 314,
    	// then 3.14. The rounded value replaces size.
    	size = (int)(size*100+0.5)/100D;//单位M  	
    	// A size of zero leaves the row's existing text in place.
    	if(size>0){home_clear.setText(size+"M",color);}
	}
	
	/**
	 * 求子文件夹的大小
	 */
	public static double getDirSize(File file) 
	{  
	    //判断文件是否存在
	    if (file.exists())
	    {   
	        //如果是目录则递归计算其内容的总大小
	        if (file.isDirectory()) 
	        {                
	            File[] children = file.listFiles(); 
	            double size = 0;
	            // Recursion adds each file's length divided by 1024 twice. A file of 1572864 bytes
	            // adds 1.5, and an empty directory adds 0.
	            for (File f : children)
	                size += getDirSize(f);  
	            return size;  
	        } 
	        else 
	        {
	            //如果是文件则直接返回其大小,以兆（M）为单位   
	            double size = (double) file.length() / 1024 / 1024;  
	            return size;  
	        }  
	    } 
	    else 
	    {                                 
	        // A path that does not exist counts as zero megabytes.
	        return 0.0;  
	    } 
	} 
	
	/**
	 * Receives the tapped view and dispatches on its id. Rows that match no case do nothing.
	 */
	public void onClick(View view) 
	{
		user.getCookie("gender");//性别
		
		switch(view.getId())
		{
		case R.id.home_comment:
			Intent intent=new Intent(context,Comment2Activity.class);//评论
		    Bundle bundle=new Bundle();
		    intent.putExtras(bundle);
		    startActivity(intent);
		    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;	
			
		case R.id.home_clear:
			Clear();//清除
			break;
		case R.id.home_exit:
			Exit();//退出
			break;
        case R.id.home_password:
        	Forget();//忘记密码
			break;
		case R.id.home_cancel:
			Intent i3 = new Intent(context,CancelActivity.class);//跳转回执
			// Request code 1 is matched in onActivityResult, which closes the screens when this
			// activity returns result code 1.
			startActivityForResult(i3,1);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;
		case R.id.home_suggest:
			context.startActivity(new Intent(context,SuggestActivity.class));//反馈
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;
		case R.id.home_update:
			Update update=new Update(context);
			update.check();
			break;
		case R.id.home_service:
		{
			// Each document page is the server base string plus a fixed path, handed to the Web
			// activity under the "url" extra.
			String url=getString(R.string.server)+"doc/service.jsp";//服务
			Intent intent2=new Intent(context,Web.class);
		    Bundle bundle2=new Bundle();
		    bundle2.putString("url", url);
		    intent2.putExtras(bundle2);
		    context.startActivity(intent2);
		    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		    break;
		}
		case R.id.home_privacy:
		{
			String url=getString(R.string.server)+"doc/privacy.jsp";//隐私
			Intent intent2=new Intent(context,Web.class);
		    Bundle bundle2=new Bundle();
		    bundle2.putString("url", url);
		    intent2.putExtras(bundle2);
		    context.startActivity(intent2);
		    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		    break;	
		}
		case R.id.home_us:
		{
			String url=getString(R.string.server)+"doc/about.jsp";//关于
			Intent intent2=new Intent(context,Web.class);
		    Bundle bundle2=new Bundle();
		    bundle2.putString("url", url);
		    intent2.putExtras(bundle2);
		    context.startActivity(intent2);
		    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		    break;			
		}
		case R.id.home_rule:
		{
			String url=getString(R.string.server)+"doc/rule.jsp";//规则
			Intent intent2=new Intent(context,Web.class);
		    Bundle bundle2=new Bundle();
		    bundle2.putString("url", url);
		    intent2.putExtras(bundle2);
		    context.startActivity(intent2);
		    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		    break;			
		}
		case R.id.home_contact:
		{
			// Unlike the other pages, the contact page gets the stored role appended as a query
			// parameter.
			String url=getString(R.string.server)+"doc/contact.jsp?role="+role;//联系
			Intent intent2=new Intent(context,Web.class);
		    Bundle bundle2=new Bundle();
		    bundle2.putString("url", url);
		    intent2.putExtras(bundle2);
		    context.startActivity(intent2);
		    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		    break;			
		}
		case R.id.home_error:
		{
			int i=1/0;
		    break;			
		}
		case R.id.home_direct:
		{
			// Uses the same service page URL, but opens it in DirectActivity instead of Web.
			String url=getString(R.string.server)+"doc/service.jsp";//直连进入
			Intent intent2=new Intent(context,DirectActivity.class);
		    Bundle bundle2=new Bundle();
		    bundle2.putString("url", url);
		    intent2.putExtras(bundle2);
		    context.startActivity(intent2);
		    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		    break;			
		}
		case R.id.home_praise:
		{
			try {
				// Asks for the store listing of this package; any exception, such as no app
				// handling the market scheme, is swallowed and nothing happens.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToMarket);overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			} catch (Exception e) {
				
			}
		    break;			
		}
		}
	}
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  	
    	// Result code 1 from CancelActivity closes this screen and, if one is registered, the main
    	// page too.
    	if(requestCode==1)
    	{
    		if(resultCode==1)
    		{
    			finish();if(MainPage.MainPage!=null){MainPage.MainPage.finish();}
    		}
    	}

		// The superclass call runs for every request code, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
    }
    
	public void Forget()
	{
		Intent intent=new Intent(context,RegistPhoneActivity.class);
	    Bundle bundle=new Bundle();
	    // Opens the phone registration screen with act set to "password", reusing it for the
	    // password flow.
	    bundle.putString("act", "password");
	    intent.putExtras(bundle);
	    context.startActivity(intent);
	    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	public void Clear()
	{
		// Returns without a dialog when context is unset; context is assigned in onCreate.
		if(context==null){return;}
		MsgDialog.MsgDialogListener listener;
		MsgDialog dialog;
		dialog=new MsgDialog(context,"温馨提示","确定清理缓存吗？","","取消","确定");
    	listener= new MsgDialog.MsgDialogListener()
        {
            @Override
            public void Select(String value)
            {
            	// Only the confirm button's "ok" value clears the cache; cancelling leaves
            	// everything as it was.
            	if(value.equals("ok"))
            	{
            		Clear clear=new Clear(context);
            		clear.Start();
        			int color = context.getResources().getColor(R.color.grey);  	
            		// Blanks the size text right after starting the clear, without measuring the
            		// directory again.
            		home_clear.setText("",color);//清零
            	}
            }
        };
        dialog.listener = listener;dialog.show();
	}
	
	public void LogOffAsk()
	{
		if(context==null){return;}
		MsgDialog.MsgDialogListener listener;
		MsgDialog dialog;
		dialog=new MsgDialog(context,"","注销后此账号将会被删除,所有资料将会被清空，确定要注销吗？","","取消","确定");
    	listener= new MsgDialog.MsgDialogListener()
        {
            @Override
            public void Select(String value)
            {
            	// Confirming starts LogOff; any other choice dismisses the dialog with no request.
            	if(value.equals("ok"))
            	{
            		LogOff();
            	}
            }
        };
        dialog.listener = listener;dialog.show();
	}
	
	public void LogOff()
	{
		new Thread()
		{
			public void run()
            {	
				// Runs on a worker thread. myURL.get returning "error" counts as failure; any
				// other body is taken as success without being parsed.
				response=myURL.get(getString(R.string.server)+"login/log.off.jsp?sid="+sid);
				
				if(response.equals("error"))
				{
					handler.sendEmptyMessage(-1);
				}
				else
				{
					handler.sendEmptyMessage(LOGOFF);//成功
				}
            }
		}.start();
	}
	
	public void LogOff2()//注销
	{
		// Clears the session cookies and points login_act back at MainActivity, then opens login
		// and closes this screen and the main page.
		user.setCookie("sid",null);
		user.setCookie("uid",null);
		user.setCookie("role",null);
		user.setCookie("gender",null);
		user.setCookie("new_letter",null);
		user.setCookie("login_act", "MainActivity");
		
		Intent intent=new Intent(context,LoginActivity.class);
		Bundle bundle=new Bundle();
	    intent.putExtras(bundle);
	    context.startActivity(intent);
	    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	    this.finish();if(MainPage.MainPage!=null){MainPage.MainPage.finish();}
	    
	    // The toast is shown after the finish calls, using the user helper.
	    user.Toast("您的账号已经注销");
	}
	
	public void Exit2()//清除信息
	{
		user.setCookie("sid",null);
		user.setCookie("uid",null);
		user.setCookie("role",null);
		user.setCookie("gender",null);
		// Unlike LogOff2, this waits for the last cookie write's complete callback before stopping
		// services, closing the Mqtt connection and navigating.
		user.setCookie("new_letter",null,new Cookie.CookieListener(){
			@Override
			public void complete()
			{
				ServiceUtils.getInstance(context).ForceStopAllService();
    			Mqtt.getInstance(context).close();//关闭立即连接
    			user.setCookie("login_act", "MainActivity");
				
				Intent intent=new Intent(context,LoginActivity.class);
				Bundle bundle=new Bundle();
				// Tells LoginActivity it was reached from an ordinary exit, via act set to "main".
				bundle.putString("act","main");
				intent.putExtras(bundle);
			    context.startActivity(intent);
			    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			    finish();if(MainPage.MainPage!=null){MainPage.MainPage.finish();}
			}
		});
	}
	
	public void Exit()
	{
		if(context==null){return;}
		MsgDialog.MsgDialogListener listener;
		MsgDialog dialog;
		dialog=new MsgDialog(context,"","确定退出当前账号吗？","","取消","确定");
    	listener= new MsgDialog.MsgDialogListener()
        {
            @Override
            public void Select(String value)
            {
            	if(value.equals("ok"))
            	{
            		Exit2();
            	}
            }
        };
        dialog.listener = listener;dialog.show();
	}
	
	public void check()
	{
		//当前版本号
        int code=0;
        try
        {
            // If the package lookup throws, code stays 0 and the server is queried with
            // version_code=0.
            code=context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch(Exception e)
        {
            
        }
		
		// A final copy is needed so the anonymous thread can capture the value.
		final int versionCode=code;
    	new Thread()
        {
            public void run()
            {
            	String url=context.getString(R.string.server)+"update/check.jsp?version_code="+versionCode;
            	
            	response=myURL.get(url);
            	// Only a body other than "error" leads to check2, which parses the shared response
            	// field.
            	if(response.equals("error")){handler.sendEmptyMessage(-1);}
            	else{handler.sendEmptyMessage(CHECK);}
            }
        }.start();
	}
	
	public void check2()
	{
		String update="";
		try {
			// Malformed JSON or a missing "update" key leaves update empty, so the row is left
			// unchanged.
			JSONObject  jsonObj = new JSONObject(response);
			update=jsonObj.getString("update");
			
		} catch (JSONException e) {}
				
        if(update.equals("yes"))
        {
        	// Opaque red in ARGB. Only an update value of exactly "yes" triggers it.
        	int color = 0xFFFF0000;//红色
        	home_update.setText("发现新版本",color);
        }		
	}
}
