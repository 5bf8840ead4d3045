/*
 * Shows a gift message bubble whose layout depends on the android:tag attribute in XML: "in"
 * inflates the incoming layout and any other or missing tag inflates the outgoing one. The
 * two-argument constructor inflates the layout and caches its child views; setData and setMaxWidth
 * then write into them. The one-argument constructor inflates nothing, so the view fields stay
 * null and those two methods must not be called on such an instance.
 */
package com.ralvatia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalvinor.qingsu.R;

public class GiftView extends LinearLayout {
    public boolean start;
    public Context context;
    public LinearLayout body;
    public ImageView icon;
    public TextView msg,price,name;
    public GiftView(Context context) {
        super(context);
        this.context = context;
    }

    public GiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        int inflate_layout=R.layout.msg_giftview_out;
        // The tag is read raw from the XML attributes in the Android namespace; a missing tag
        // becomes "out", so only the exact string "in" selects the incoming layout.
        String tag=attrs.getAttributeValue("http://schemas.android.com/apk/res/android","tag");
        if(tag==null){
            tag="out";
        }
        if(tag.equals("in")){inflate_layout=R.layout.msg_giftview_in;}
        // Inflating with attachToRoot true adds the layout's children to this view, which is what
        // lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(inflate_layout, this, true);
        body=(LinearLayout)findViewById(R.id.body);
        icon=(ImageView)findViewById(R.id.icon);
        name =(TextView)findViewById(R.id.name);
        msg =(TextView)findViewById(R.id.msg); 
        price=(TextView)findViewById(R.id.price);
    }

    /**
     * Changes the width of the body's current LayoutParams in place; no setLayoutParams or
     * requestLayout call follows here.
     */
    public void setMaxWidth(int l){
        ViewGroup.LayoutParams layoutParams=body.getLayoutParams();
        layoutParams.width=l;
    }
    public void setData(String src,String name,String msg,String price){  
        // Example: src "a.png" gives the server_img string followed by "gift/a.png"; Glide is
        // given the application context, so the load is tied to the application's lifecycle.
        String url=context.getString(R.string.server_img)+"gift/"+src;
        Glide.with(context.getApplicationContext()).load(url).into(icon);
        this.name.setText(name); 
        this.msg.setText(msg); 
        this.price.setText(price);
    }
}
