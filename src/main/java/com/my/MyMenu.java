/*
 * Menu row built from the my_menu layout: the attribute constructor sets the title from
 * android:title and the icon from the drawable whose name is given in android:tag, hiding the icon
 * when no tag is given. The secondary text and the number badge are filled in later through
 * setText and setNum, which also make them visible.
 */
package com.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

@SuppressLint("AppCompatCustomView")
public class MyMenu extends RelativeLayout {
    public Context context;
    public ImageView icon;
    public TextView text,num;
    public TextView title;
    /**
     * Does not inflate the layout, so the views stay null and the setters here would fail on this
     * instance.
     */
    public MyMenu(Context context) {
        super(context);
        this.context = context;
    }
    public MyMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.my_menu, this, true);
        icon = (ImageView) this.findViewById(R.id.icon);
        title = (TextView) this.findViewById(R.id.title);
        text = (TextView) this.findViewById(R.id.text);
        num = (TextView) this.findViewById(R.id.num);

        String txt = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        // A missing title attribute passes null, which TextView shows as empty text.
        title.setText(txt);
        if(tag!=null){
            String packageName = context.getApplicationInfo().packageName;
            // getIdentifier looks the drawable up by name and returns 0 when none matches;
            // setImageResource(0) then leaves the icon empty.
            int resId = context.getResources().getIdentifier(tag, "drawable", packageName);
            icon.setImageResource(resId);
        }
        else
            icon.setVisibility(GONE);

        // Makes the whole row clickable so a click listener set by the caller fires anywhere on
        // it.
        setClickable(true);
    }
    /**
     * Same name-based lookup as the constructor; an unknown name also yields 0.
     */
    public void setIcon(String tag){
        String packageName = context.getApplicationInfo().packageName;
        int resId = context.getResources().getIdentifier(tag, "drawable", packageName);
        icon.setImageResource(resId);
    }
    public void setTitle(String msg){
        this.title.setText(msg);
    }
    public void setText(String msg, int color){
        text.setVisibility(VISIBLE);
        this.text.setText(msg);
        this.text.setTextColor(color);
    }
    public void setText(String msg){
        text.setVisibility(VISIBLE);
        this.text.setText(msg);
    }
    // SHOWnum
    public void setNum(int value, String color){
        num.setVisibility(VISIBLE);
        num.setText(String.valueOf(value));
        if(value == 0)
            num.setVisibility(GONE);
        if(color.equals("red"))
            num.setBackgroundResource(R.drawable.menu_red);
        if(color.equals("grey")) {
            num.setBackgroundResource(R.drawable.menu_grey);
            num.setTextColor(Color.parseColor("#999999"));
        }
    }
    // 返回键
    private OnClickListener back_click = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ((Activity)context).finish();
        }
    };
}
