/*
 * An icon-and-label button built from the button_call2 layout. Both the icon and the label come
 * from the standard android:src and android:contentDescription attributes in XML.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class ButtonCall2 extends RelativeLayout {
    public Context context;
    public ImageView c_icon;
    public TextView c_text;

    public ButtonCall2(Context context) {
        super(context);
        this.context = context;
    }

    public void setIcon(int icon){
        c_icon.setImageResource(icon);
    }

    /**
     * Only this constructor inflates the layout. The context-only constructor leaves c_icon and
     * c_text null, so setIcon needs a view created from XML.
     */
    public ButtonCall2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //把这个layout里面的所有的控件和这个类关联上
        LayoutInflater.from(context).inflate(R.layout.button_call2, this, true);
        
		c_icon = (ImageView)findViewById(R.id.c_icon);
	
		c_text = (TextView)findViewById(R.id.c_text);
	
        int icon = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        // The label is the raw attribute value, or null when contentDescription is missing.
        String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
        c_icon.setImageResource(icon);
        c_text.setText(text);
        this.setClickable(true);
    }
}
