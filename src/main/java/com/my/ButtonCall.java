/*
 * A clickable icon button built from the button_call layout. Its second image starts invisible and
 * is toggled by showMore and closeMore.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvinor.qingsu.R;

public class ButtonCall extends RelativeLayout {
    public Context context;
    public ImageView c_icon;
    public ImageView c_more;

    public ButtonCall(Context context) {
        super(context);
        this.context = context;
    }

    public void setIcon(int icon){
        c_icon.setImageResource(icon);
    }

    /**
     * Only this constructor inflates the layout. After the context-only constructor c_icon and
     * c_more are null, so setIcon and the show and close methods need a view created from XML.
     */
    public ButtonCall(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //把这个layout里面的所有的控件和这个类关联上
        LayoutInflater.from(context).inflate(R.layout.button_call, this, true);
        
		c_icon = (ImageView)findViewById(R.id.c_icon);
	
		c_more = (ImageView)findViewById(R.id.c_more);
	
        // The icon is the resource id in android:src, or 0 when the attribute is absent.
        int icon = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        c_icon.setImageResource(icon);
        // INVISIBLE keeps the image's space reserved, so showing it doesn't shift the layout.
        c_more.setVisibility(INVISIBLE);
        this.setClickable(true);
    }

    public void showMore(){
        c_more.setVisibility(VISIBLE);
    }
    public void closeMore(){
        c_more.setVisibility(INVISIBLE);
    }


}
