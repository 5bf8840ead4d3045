/*
 * A selectable menu row, inflated from size_menu, that shows a text at a chosen size and holds a
 * separate string value. It switches its background, text colour and check icon between a selected
 * look and an unselected look. Callers set the text and the value, then drive selection through
 * setChecked or click. Nothing here unchecks other rows, so one-of-many behaviour is up to the
 * caller.
 */
package com.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class SizeMenu  extends RelativeLayout {
    public Context context;
    RelativeLayout root;
    TextView c_text;
    ImageView c_icon;
    boolean checked=false;
    String value;
    /**
     * Default size in the unit that TextView.setTextSize(float) uses, which is sp. getSize reports
     * 15 until setText replaces it, even though the label itself is not set to 15 here.
     */
    float size=15;
    public SizeMenu(Context context) {
        super(context);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.size_menu, this, true);
        root = (RelativeLayout) findViewById(R.id.root);
        c_text = (TextView) findViewById(R.id.c_text);
        c_icon = (ImageView) findViewById(R.id.c_icon);
    }

    public void setValue(String value) {
        this.value=value;
    }

    public String getValue() {
       return value;
    }

    public void setText(String text,float size) {
        c_text.setTextSize(size);
        c_text.setText(text);
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    public boolean Checked() {
        return this.checked;
    }
    /**
     * Updates the flag and all three visual parts together, so the look always matches what
     * Checked() returns.
     */
    public void setChecked(boolean checked) {
        this.checked=checked;
        if(checked) {
            root.setBackgroundResource(R.drawable.select_bg_true);
            c_text.setTextColor(context.getResources().getColor(R.color.sky_blue));
            c_icon.setVisibility(VISIBLE);
        }else {
            root.setBackgroundResource(R.drawable.select_bg_false);
            c_text.setTextColor(context.getResources().getColor(R.color.grey));
            c_icon.setVisibility(INVISIBLE);
        }
    }

    /**
     * Can only select. A second click on a checked row leaves it checked, so deselecting has to go
     * through setChecked(false).
     */
    public void click() {
            if(!checked){
               setChecked(true);
            }
    }
}
