/*
 * A certificate badge whose icon, background and text color are looked up by resource name, built
 * from a tag. Both constructors call init to inflate the layout first. The XML constructor then
 * calls setData with the android:text and android:tag attributes.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class CertView extends RelativeLayout {
    public Context context;
    ImageView c_img;
    TextView c_text;
    LinearLayout c_bg;
    RelativeLayout c_ring;

    public CertView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();

        String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");        //取得tag
        String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");

        setData(text, tag);
    }

    public void init(){
        //把这个layout里面的所有的控件和这个类关联上
        LayoutInflater.from(context).inflate(R.layout.cert_view, this, true);
        this.context = context;
        c_img = (ImageView)findViewById(R.id.c_img);
        c_text = (TextView)findViewById(R.id.c_text);
        c_bg = (LinearLayout) findViewById(R.id.c_bg);
    }

    public void setData(String text, String tag){
        // Example: tag gold looks up the color cert_gold, the background drawable cert_gold_bg and
        // the icon drawable cert_gold.
        String icon = "cert_" + tag;
        String pkg = context.getApplicationInfo().packageName;
        int color = context.getResources().getIdentifier(icon, "color", pkg);
        // getIdentifier returns 0 for a name that doesn't exist. Only the color has a fallback,
        // dark_blue; the drawables are passed on as found.
        if(color == 0)color = R.color.dark_blue;
        int id = context.getResources().getIdentifier(icon + "_bg", "drawable", pkg);
        c_bg.setBackgroundResource(id);
        id = context.getResources().getIdentifier(icon , "drawable", pkg);
        c_img.setImageResource(id);
        int col = context.getResources().getColor(color);
        c_text.setTextColor(col);
        c_text.setText(text);
    }

}
