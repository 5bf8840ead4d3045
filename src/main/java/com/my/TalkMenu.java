/*
 * A clickable button with an icon and a title, configured from XML. The android:tag attribute
 * names the icon drawable, and the values record_red_start and record_red_stop also select the red
 * layout variant. android:title sets the caption, which is hidden when empty. start runs the
 * round_loading animation on the icon at constant speed, stop clears it, and setText and setIcon
 * change the caption and the image afterwards.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class TalkMenu extends LinearLayout {
    public Context context;
    public ImageView c_icon;
    public TextView c_title;

    public TalkMenu(Context context) {
        super(context);
        this.context = context;
    }

    public TalkMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Both values are read as raw attribute strings, with no resource resolution. The tag is
        // dereferenced straight away, so the attribute must be present.
        String attr_title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        if (tag.equals("record_red_start")||tag.equals("record_red_stop")) {
            LayoutInflater.from(context).inflate(R.layout.talk_menu_red, this, true);
        }else {
            LayoutInflater.from(context).inflate(R.layout.talk_menu, this, true);
        }
        c_icon = (ImageView) this.findViewById(R.id.c_icon);
        c_title = (TextView) this.findViewById(R.id.c_title);

        if(tag.equals("record_red_stop")){
            // setMaxWidth works in pixels and only limits the image when adjustViewBounds is on.
            // The explicit 15 dp size set below is what sizes the icon's box.
            c_icon.setMaxWidth(30);
            // This cast requires the icon's parent in talk_menu_red to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) c_icon.getLayoutParams(); //取控件c_icon当前的布局参数
            layoutParams.width = dip2px(15);
            layoutParams.height = dip2px(15);
           c_icon.setLayoutParams(layoutParams);//使设置好的布局参数应用到控件

        }
        c_title.setText(attr_title);
        if (attr_title.equals("")) {
            c_title.setVisibility(GONE);
        }

        if (tag != null) {
            int id;
            String packageName = context.getApplicationInfo().packageName;
            id = context.getResources().getIdentifier(tag, "drawable", packageName);
            c_icon.setImageResource(id);
        }

        setClickable(true);
    }

    /**
     * Same rounding as the other helpers: 15 dp at density 2 gives 30 px.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Loads a fresh animation on each call. The linear interpolator keeps its speed constant
     * through every cycle.
     */
    public void start() {
        Animation ac = AnimationUtils.loadAnimation(context, R.anim.round_loading);
        // 匀速
        LinearInterpolator lir = new LinearInterpolator();
        ac.setInterpolator(lir);
        c_icon.startAnimation(ac);
        ac.startNow();
    }

    public void stop() {
        // 圆形动画
        Animation ac = AnimationUtils.loadAnimation(context, R.anim.round_loading);
        // 匀速
        LinearInterpolator lir = new LinearInterpolator();
        ac.setInterpolator(lir);
        // Clearing the icon's animation stops the effect that start began.
        c_icon.clearAnimation();
    }

    public void setText(String text) {
        c_title.setText(text);
    }

    public void setIcon(int id) {
        c_icon.setImageResource(id);
    }
}
