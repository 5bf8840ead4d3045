/*
 * Shows one shared toast-like dialog with an icon and a message, reached through getInstance.
 * show(style, msg) picks the look: "loading" spins an icon and stays until close() is called,
 * while "ok", "ok2" and "info" start a one-second timer whose ticks call timer(). The static
 * close() stops the timer, dismisses the instance and clears it, so the next getInstance builds a
 * fresh dialog.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import java.util.Timer;
import java.util.TimerTask;

public class SayDialog extends SafeDialog implements View.OnClickListener{
    Context context = null;
    RelativeLayout root;   
    String msg = "";String style = "";
    TextView text;
	ImageView icon;
 	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = (RelativeLayout)this.findViewById(R.id.root);
        root.setOnClickListener(this);
    }
 	private static SayDialog instance;
	public SayDialog(Context context) {
		super(context,R.style.Dialog);		
		this.context = context;
        // Views are bound in the constructor, so show(style, msg) can set them before onCreate has
        // run.
        setContentView(R.layout.dialog_say); 
        this.icon = (ImageView)this.findViewById(R.id.icon);
        this.text = (TextView)this.findViewById(R.id.text);
	}	
	static int num = 0; static Timer timer;
	/**
	 * Reuses the instance while it exists; the context is used only when a new dialog has to be
	 * built.
	 */
	public static SayDialog getInstance(Context context){
		if (instance == null) {
			instance = new SayDialog(context);
		}
		return instance;
	} 
	public void show(String style, String msg){
 		// Resets the tick count and stops any running timer so a new message gets its full display
 		// time.
 		num = 0;
		if(timer!=null) timer.cancel(); timer = null;
		show();
		text.setText(msg);
		// An empty message hides the text and leaves only the icon.
		if(msg.equals("")) text.setVisibility(View.GONE);
		else text.setVisibility(View.VISIBLE);
		this.style = style;
		if(style.equals("loading")){icon.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.toast_icon_loading);
			Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.round_loading); 
		    LinearInterpolator lin = new LinearInterpolator(); 
		    anim.setInterpolator(lin); 
		    icon.startAnimation(anim); 
		} 
		if(style.equals("ok")){ icon.setVisibility(View.VISIBLE);
		    icon.clearAnimation(); icon.setImageResource(R.drawable.pop_ok);
  		    timer = new Timer();
		    // The first tick runs at once, then one every 1000 ms; num reaches 3 on the tick at
		    // 2000 ms, so the dialog closes about two seconds after showing.
		    timer.schedule(new TimerTask() {
				@Override public void run() { timer(); }
			},0,1000);
		} 
		if(style.equals("ok2")){ icon.setVisibility(View.VISIBLE);
		    icon.clearAnimation(); icon.setImageResource(R.drawable.pop_ok);
  		    timer = new Timer();
		    timer.schedule(new TimerTask() {
				@Override public void run() { timer(); }
			},0,1000);
		}
		// In info style the icon is hidden, so only the text shows.
		if(style.equals("info")){ icon.clearAnimation(); icon.setImageResource(R.drawable.toast_icon_info); icon.setVisibility(View.GONE);
	  		timer = new Timer();
		    timer.schedule(new TimerTask() {
				@Override public void run() { timer(); }
			},0,1000);
		}
 	}
	// closes the dialog on the third tick
	public void timer() {
		if(++num >= 3) {
			close();
		}
	}
	public static void close(){
		if(timer!=null) timer.cancel(); timer = null;
		try{if(instance!=null){ 
			// Setting instance to null makes getInstance build a new dialog on the next call.
			if(instance.isShowing()) instance.dismiss(); instance = null; }
		}catch(Exception e){ }
	}
	@Override public void onClick(View v) {
 		switch (v.getId()) {
		case R.id.root:
			// Loading dialogs ignore taps, so they stay until close() is called.
			if(!style.equals("loading")) close();
			break;
		} 
 	} 
}
