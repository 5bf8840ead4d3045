/*
 * Requests read access to external storage at runtime and calls the registered PermitListener's
 * Permit once access is held. checkPermissions calls Permit at once below API 23 or when access is
 * already granted. Otherwise it shows an explanation overlay and requests with code 2, and the
 * owning Activity must forward onRequestPermissionsResult here. A denial opens either Ask, which
 * can request again, or Fail, which points to the app's system settings. Choosing cancel in either
 * dialog finishes the Activity. The listener must be set before checkPermissions, and the context
 * must be an Activity.
 */
package com.bramerel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.dialog.MsgDialog;
import com.dialog.MsgDialog.MsgDialogListener;
import com.jalvinor.qingsu.PermissionsChecker;

import tools.PermitFloat;

public class PhotoPermission {
	
	public PermissionsChecker mPermissionsChecker;
	public PermitListener listener;	
	Context context;
	
	public void setPermitListener(PermitListener p) {
		listener = p;
	}

	static final String[] PERMISSIONS = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE
	};
	
	public PhotoPermission(Context c) {
		context=c;
		mPermissionsChecker = new PermissionsChecker(c);
	}

	public void checkPermissions(){
		
		// Below API 23 storage access is granted at install time, so Permit runs directly.
		if( android.os.Build.VERSION.SDK_INT < 23){
			listener.Permit();
			return;
		}
		
		//检查存储读取权限
		if (ActivityCompat.checkSelfPermission(
			      context,
			      Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			PermitFloat.getInstance(context).show(context, "存储空间/照片权限说明", "用于获取用户本地相册，方便用户上传头像，聊天过程中发送图片消息使用");
			ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},2);
			return ;
		}
		listener.Permit();	
	}
	
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    	    	
    	// Only request code 2 is handled, the code used by both requests in this class.
    	if (requestCode == 2) {
        	    		
    		// An empty result array carries no decision, so only the overlay is closed.
    		if (grantResults.length == 0) {
    			PermitFloat.getInstance(context).close();
    			return ;
    		}
    		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {  
				
    			listener.Permit();
    			PermitFloat.getInstance(context).close();
	    		
	    	}else{
    		
	    		// Without a rationale to show, the user has turned off further prompts, so Fail
	    		// sends them to settings instead of asking again.
	    		if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,permissions[0])) {
	    			Fail();
	    			PermitFloat.getInstance(context).close();
    			    return ;
    			}else{
    				Ask();
    			}
	    	} 							
    	}    	
    }
    
    //反复询问时的对话框
    public void Fail(){
    	
    	MsgDialog dlg = new MsgDialog(context,"读取文件权限", "获取本地照片，请手动打开允许访问本地文件权限", "取消", "确定");
    	dlg.listener =  new MsgDialogListener() {			
			@Override
			public void Select(String opt) {
				// Cancelling finishes the Activity passed in as the context.
				if (opt.equals("cancel")) {			
					((Activity) context).finish();
				} 
				if (opt.equals("ok")) {
					
					// The package: URI opens this app's own details page, where the permission can
					// be switched on by hand.
					Uri packageURI = Uri.parse("package:" + context.getPackageName());
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					context.startActivity(intent);
					
				}  	
			}
		};
    	dlg.show();	
    }
    
    
    
    //第一次对话框
    public void Ask(){

    	 MsgDialog dlg = new MsgDialog(context,"读取文件权限", "为获取照片，请允许访问权限", "取消", "确定");
    	 dlg.listener =  new MsgDialogListener() {			
 			@Override
 			public void Select(String opt) {
 				if (opt.equals("cancel")) {			
					((Activity) context).finish();
				} 
				// Sends the request again with code 2, so the answer returns through
				// onRequestPermissionsResult.
				if (opt.equals("ok")) 
					ActivityCompat.requestPermissions((Activity)context, PERMISSIONS, 2);
 				
 			}
 		};
     	dlg.show();
    }
    
    public void Alert(String msg){
    	new MsgDialog(context, "",msg, "", "确定").show();
    }
        
    public interface PermitListener{  	
		
		public void Permit();
	}
}
