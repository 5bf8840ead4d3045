/*
 * An icon button that reuses the button_call layout but binds only its icon, taken from
 * android:src.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvinor.qingsu.R;

public class ChatButton extends RelativeLayout {
    public Context context;
    public ImageView c_icon;

    public ChatButton(Context context) {
        super(context);
        this.context = context;
    }

    public void setIcon(int icon){
        c_icon.setImageResource(icon);
    }

    /**
     * Only this constructor inflates the layout, so c_icon exists and setIcon works only on a view
     * created from XML.
     */
    public ChatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //把这个layout里面的所有的控件和这个类关联上
        LayoutInflater.from(context).inflate(R.layout.button_call, this, true);
        
		c_icon = (ImageView)findViewById(R.id.c_icon);
	
        int icon = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        c_icon.setImageResource(icon);
        this.setClickable(true);
    }
}
