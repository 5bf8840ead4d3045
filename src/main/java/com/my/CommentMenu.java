/*
 * A selectable option tile that shows a price and a count, with a value string the caller can
 * store and read back. setChecked restyles the whole tile. When selected it shows a highlighted
 * background, blue text and the check icon; otherwise a plain background, grey text and a hidden
 * icon.
 */
package com.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class CommentMenu extends RelativeLayout {
    public Context context;
    RelativeLayout root;
    TextView c_price;
    TextView c_num;
    String value;
    ImageView c_icon;
    boolean checked = false;

    public CommentMenu(Context context) {
        super(context);
        this.context = context;
        //把这个layout里面的所有的控件和这个类关联上
        LayoutInflater.from(context).inflate(R.layout.comment_menu, this, true);
        
		root = (RelativeLayout)findViewById(R.id.root);
	
		c_price = (TextView)findViewById(R.id.c_price);
	
		c_num = (TextView)findViewById(R.id.c_num);
	
		c_icon = (ImageView)findViewById(R.id.c_icon);
	
    }
    public void setValue(String v){
        // The view never reads value itself; it only hands it back through getValue.
        value = v;
    }
    public String getValue(){
        return value;
    }
    public void setText(String price, String num){
        c_price.setText(price);
        c_num.setText(num);
    }

    public boolean Checked(){
        return checked;
    }
    public void setChecked(boolean _checked){
        checked = _checked;
        if(checked){
            root.setBackgroundResource(R.drawable.select_bg_true);
            c_price.setTextColor(context.getResources().getColor(R.color.sky_blue));
            c_num.setTextColor(context.getResources().getColor(R.color.sky_blue));
            c_icon.setVisibility(VISIBLE);
        }else{
            root.setBackgroundResource(R.drawable.select_bg_false);
            c_price.setTextColor(context.getResources().getColor(R.color.grey));
            c_num.setTextColor(context.getResources().getColor(R.color.grey));
            // INVISIBLE keeps the icon's space, so toggling it doesn't shift the text.
            c_icon.setVisibility(INVISIBLE);
        }
    }
    public void click(){
        // click only selects. It returns early if already checked and never unchecks, so clearing
        // the tile needs setChecked(false).
        if(checked)return;
        setChecked(true);
    }
}
