/*
 * Handles system broadcasts (connectivity change, boot, unlock, screen on/off, closing system
 * dialogs) and the app's own "disconnect", "check" and "ring-stop" actions. Most actions go to
 * check(), which first asks ServiceUtils for an MQTT check and then starts the angel or the user
 * service, depending on the stored "role" cookie and only when ServiceUtils reports the keep flag.
 * Screen-on clears the "mqtt_stop" cookie before checking, and screen-off force-stops ringing and
 * vibration first. Every broadcast refreshes the context and User fields that the helper methods
 * read.
 */
package com.calnozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.like.im.ServiceUtils;

import tools.MyLog;
import tools.Ring;
import tools.User;
import tools.Vibrate;

public class MyBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set on every onReceive; RingStop, Toast and check read it, so they only work after a
	 * broadcast has arrived.
	 */
	Context context;
	User user;
    @Override
    public void onReceive(Context context, Intent intent) {
    	this.context=context;
    	// A new User per broadcast, so check() reads the role cookie as it is stored right now.
    	user = new User(context);
        // Each action is tested separately, not with else-if, and the code assumes the intent
        // carries a non-null action.
        if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) { 
          check(); 
        } 
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) { 
        	check(); 
        } 
        
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) { 
        	check(); 
        } 
        if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { 
        	user.setCookie("mqtt_stop", null);
        	check();
        	
        	MyLog.show("屏幕开始");
        } 
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        	// Screen-off uses ForceStop on the ring and vibration singletons; "ring-stop" instead
        	// uses their Stop and also stops Play.
        	Vibrate.getInstance(context).ForceStop();
        	Ring.getInstance(context).ForceStop();
        	
        	check();
        }
        
       
        if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
        	// Closing system dialogs only forwards to SendHome; no service check runs for this
        	// action.
        	ServiceUtils.getInstance(this.context).SendHome();
        }
        
        if (intent.getAction().equals("disconnect")) {
        	check();
        }
        
        if (intent.getAction().equals("check")) {
        	check();
        }
        //停止响
        if (intent.getAction().equals("ring-stop")) {
        	 RingStop();
        }
    }
    
    
    
    /**
     * Stops all three sound sources through their singletons, using the context saved by the last
     * onReceive.
     */
    public void RingStop() {
    	Ring.getInstance(context).Stop();
    	Play.getInstance(context).stop();
    	Vibrate.getInstance(context).Stop();
    }
    
    public void Toast(String str){
    	Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }
    
    public  void  check() {
    	
    	// The MQTT check runs for every role, before the role decides which service to start.
    	ServiceUtils.getInstance(context).MqttCheck();

		String role = user.getCookie("role");
		// A missing role cookie counts as "user", so only the exact value "angel" takes the angel
		// path.
		if (role==null) {
			role = "user";
		}
		if (role.equals("angel")) {
			check_angel();
		}else {
			check_user();
		}
    }
    
    public  void  check_angel() {
    	if(!ServiceUtils.getInstance(context).getKeep()) {//非保活状态直接返回
    		return;
    	}
		ServiceUtils.getInstance(context).StartAngelService();
    }
    
  //用户端保活
    public  void  check_user() {
    	boolean push = ServiceUtils.getInstance(context).getKeep();
    	
    	if(!push) {//非保活状态直接返回
    		return;
    	}
		ServiceUtils.getInstance(context).StartUserService();
    }
}
