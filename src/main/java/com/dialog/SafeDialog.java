/*
 * Base for the app's dialogs: it wraps show and dismiss in try blocks and, on construction, lays
 * the window out edge to edge with transparent system bars and dark status and navigation icons.
 * The setter helpers set or clear single system UI flags and keep the others.
 */
package com.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import tools.MyToast;

public class SafeDialog extends Dialog{
    Context context;
	Activity activity;
	@Override public void dismiss() {
		// A failing dismiss is reported to the user as a toast instead of propagating; a failing
		// show is dropped silently.
		try{ super.dismiss(); }catch(Exception e){MyToast.show(context, e.toString()); }
	}
	@Override public void show() {
		try{ super.show(); }catch(Exception e){}  
	}	
    public SafeDialog (Context context, int theme) {
        super(context, theme);
        this.context = context;
        // The context must be an Activity, or this cast throws during construction.
        this.activity = (Activity)context;
		setStatusBarBlack(false);
    }   
	public void setStatusBarBlack(boolean full){
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
		// This call replaces all visibility flags, so the light-bar flags are added afterwards by
		// the two setters below.
		window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN ); 
		window.setNavigationBarColor(0x00000000);	 
		setStatusColor("black"); 
		setNavColor("black");
    }  
 	public void setStatusColor( String color){ 
		int flags = getWindow().getDecorView().getSystemUiVisibility(); // 获取当前的 flags
		if(color.equals("black")) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;// 状态栏字体变暗
		else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 状态栏字体变亮		
		getWindow().getDecorView().setSystemUiVisibility(flags); // 应用 flags 到窗口
	}
	public void NoFullScreen(){
		int flags = getWindow().getDecorView().getSystemUiVisibility(); 
		// Clears only the fullscreen layout flag and leaves the light-bar and other flags as they
		// are.
		flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;	
		getWindow().getDecorView().setSystemUiVisibility(flags); 
	} 
	public void setNavColor(String color){
		int flags = getWindow().getDecorView().getSystemUiVisibility(); // 获取当前的 flags
		if(color.equals("black")) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;// 导航栏图标变暗
		else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; // 导航栏图标变亮		
		getWindow().getDecorView().setSystemUiVisibility(flags); // 应用 flags 到窗口		
	}
}
