/*
 * Requests the camera permission at runtime and calls the registered CameraListener's Permit once
 * the permission is held. checkPermissions calls Permit straight away below API 23 or when the
 * permission is already granted. Otherwise it shows an explanation overlay and sends a system
 * request with code 3. The owning Activity must forward its onRequestPermissionsResult here so the
 * overlay is closed and the outcome handled. A denial leads either to Ask, which can request
 * again, or to Fail, which offers the app's settings page. The listener must be set before
 * checkPermissions, and the context must be an Activity.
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

public class CameraPermission {
	
	public PermissionsChecker mPermissionsChecker;
	public CameraListener listener;
	Context context;
	
	
	public void setCameraListener(CameraListener c) {
		listener = c;
	}

	static final String[] PERMISSIONS = new String[] {
			Manifest.permission.CAMERA
			
	};
	
	public CameraPermission(Context c) {
		
		context=c;
		mPermissionsChecker = new PermissionsChecker(c);
		
	}

	public void checkPermissions(){
		
		// Below API 23 permissions are granted at install time, so there is nothing to request.
		if( android.os.Build.VERSION.SDK_INT < 23){
			listener.Permit();
			return;
		}
		
		//检查相机权限
		if (ActivityCompat.checkSelfPermission(
			      context,
			      Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The explanation overlay stays up while the system dialog shows. It is closed once
			// the result arrives.
			PermitFloat.getInstance(context).show(context, "相机权限说明","用于聊天过程中拍照并且发送图片消息使用");
			ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.CAMERA},3);
			return ;
		}
		listener.Permit();	
	}
	
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    	    	
    	// Only results with request code 3, the code used by both requests here, are acted on;
    	// other codes fall through untouched.
    	if (requestCode == 3) {
        	    		
    		// An empty result array carries no decision, so the overlay is closed and Permit is
    		// not called.
    		if (grantResults.length == 0) {
    			PermitFloat.getInstance(context).close();
    			return;
    		}
    		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {  
				
    			listener.Permit();
    			PermitFloat.getInstance(context).close();
	    		
	    	}else{
	    		PermitFloat.getInstance(context).close();
    		
	    		// No rationale to show means the user has turned off further prompts, so only the
	    		// settings page in Fail can still grant the permission.
	    		if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,permissions[0])) {
	    			Fail();
    			    return ;
    			}else{
    				Ask();
    			}
	    	} 							
    	}    	
    }
    
    //反复询问时的对话框
    public void Fail(){
    	
    	MsgDialog dlg = new MsgDialog(context,"权限","请允许相机权限", "取消", "确定");
    	dlg.listener =  new MsgDialogListener() {			
			@Override
			public void Select(String opt) {
				if (opt.equals("ok")) {
					
					// The package: URI opens this app's own details page in system settings.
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

    	 MsgDialog dlg = new MsgDialog(context,"权限","请允许相机权限", "取消", "确定");
    	 dlg.listener =  new MsgDialogListener() {			
 			@Override
 			public void Select(String opt) {
 				// Any option other than "ok" simply leaves the dialog closed with no request.
 				if (opt.equals("ok")) 
 					ActivityCompat.requestPermissions((Activity)context, PERMISSIONS, 3);
 				
 			}
 		};
     	dlg.show();
    }
    
    public void Alert(String msg){
    	new MsgDialog(context, "",msg, "", "确定").show();
    }
        
    public interface CameraListener{  	
		
		public void Permit();
	};
}
