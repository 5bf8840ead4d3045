/*
 * A settings entry showing a number, a title and a remark, with a button and a strip for pictures.
 * In the full constructor the button runs Action, which chooses by cls. "battery" opens the
 * request to ignore battery optimisation, "detail" opens this app's details screen, and any other
 * value starts the activity named by pkg and cls. AddPic places SetPic views in the strip.
 */
package com.my;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SetView extends RelativeLayout {
    public Context context;
	Button btn;
	public TextView c_num,c_title,c_remark;
	public String url;
	public String pkg;
	public String cls;
	LinearLayout pics;
    
    public SetView(Context context,AttributeSet attrs) {
    	// Only context is passed to super, and this form sets no button listener, no pics strip
    	// and no pkg or cls.
    	super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.set_view, this, true);
        
        c_num = (TextView)findViewById(R.id.set_num);
        c_title = (TextView)findViewById(R.id.set_title);
        c_remark = (TextView)findViewById(R.id.set_remark);
        btn = (Button)findViewById(R.id.set_btn);

	}
    
	public SetView(Context context,String num,String title,String remark,String pkg,String cls,String url) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.set_view, this, true);
        
        this.url = url;
        c_num = (TextView)findViewById(R.id.set_num);
        c_title = (TextView)findViewById(R.id.set_title);
        c_remark = (TextView)findViewById(R.id.set_remark);

        c_num.setText(num);
        c_title.setText(title);
        c_remark.setText(remark);
        
        btn = (Button)findViewById(R.id.set_btn);
    	btn.setOnClickListener(click);
    	
    	this.pkg = pkg;
    	this.cls = cls;

		pics = (LinearLayout)findViewById(R.id.pics);
	}
	
	OnClickListener click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			
			if(vid == R.id.set_btn){
				Action();
			}
		}
	};
	
	public void Action(){
		// The two special names are checked before pkg is used, so pkg is not read for them.
		if(cls.equals("battery")){
			Battery();
			return;
		}
		
		if(cls.equals("detail")){
			Detail();
			return;
		}

		Intent intent = new Intent();
		// NEW_TASK lets startActivity work when context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setComponent(new ComponentName(pkg, cls));
		context.startActivity(intent);	
	}
	
	public void AddPic(SetPic pic){
		pics.addView(pic);
		// The margins are set on the params that addView has just created. They are raw pixels,
		// not dp.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)(pic.getLayoutParams());
		layoutParams.setMargins(10, 10, 10, 10);
		pic.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	public void Detail(){
	    Intent intent = new Intent();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API level 9 and above use the app-details settings action with a package URI. Lower
        // levels name the settings component directly and pass the package as an extra; between
        // them, the two branches cover every level.
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
	    context.startActivity(intent);
	}
	
	public void setData(String json){
		try {
			JSONObject j = new JSONObject(json);
			// The JSON holds integer resource ids, and setText(int) loads them as string
			// resources. A missing key stops at that field; fields set before it keep their new
			// text.
			int id = j.getInt("num");
			c_num.setText(id);
			
			id = j.getInt("title");
			c_title.setText(id);
			
			id = j.getInt("remark");
			c_remark.setText(id);
		} catch (JSONException e) {
		}
	}
	
	public void Battery() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
		}

		Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
		// Identifies this app by a "package:" URI built from getPackageName.
		intent.setData(Uri.parse("package:"+context.getPackageName()));
		context.startActivity(intent);
	}
}
