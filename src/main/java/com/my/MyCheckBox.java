/*
 * Checkbox built from the my_checkbox layout: the attribute constructor sets the label from
 * android:text, the start state from android:checked and the label colour from android:textColor.
 * Tapping the inner root layout flips checked, and setChecked always changes the field and the
 * icon together.
 */
package com.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

@SuppressLint("AppCompatCustomView")
public class MyCheckBox extends RelativeLayout {
    public Context context;
    public LinearLayout root;
    public ImageView icon;
    public TextView text;
    public boolean checked;
    public boolean isChecked() {
        return checked;
    }
    /**
     * Leaves root, icon and text null; only the attribute constructor inflates the layout and
     * wires the click.
     */
    public MyCheckBox(Context context) {
        super(context);
        this.context = context;
    }

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.my_checkbox, this, true);
        root = (LinearLayout) this.findViewById(R.id.root);
        icon = (ImageView) this.findViewById(R.id.icon);
        text = (TextView) this.findViewById(R.id.text);

        String title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        // A resource reference wins over a literal string: a text given as a string resource
        // yields a nonzero id and is resolved through setText(int).
        int titleId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if(titleId != 0)
            text.setText(titleId);
        else if(title != null)
            text.setText(title);

        String checked = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "checked");
        // A missing attribute counts as "false", so the icon is set at creation; any value other
        // than "true" or "false" leaves the icon as the layout drew it.
        if(checked == null) checked = "false";
        if(checked!=null){
            if(checked.equals("true"))
                setChecked(true);
            if(checked.equals("false"))
                setChecked(false);
        }

        String textColor = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor");
        int textColorId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", 0);
        // A colour resource is applied as a state list; a literal goes through Color.parseColor,
        // which throws IllegalArgumentException for a value it cannot parse.
        if(textColorId != 0)
            text.setTextColor(context.getResources().getColorStateList(textColorId));
        else if(textColor != null)
            text.setTextColor(Color.parseColor(textColor));
        // The listener sits on the inner root layout, not on this view, so taps must land inside
        // root to toggle.
        root.setOnClickListener(click);
    }
    public void setChecked(boolean select){
        if(select == true){
            this.checked = true;
            icon.setImageResource(R.drawable.my_checkbox_true);
        }
        if(select == false){
            this.checked = false;
            icon.setImageResource(R.drawable.my_checkbox_false);
        }
    }
    private OnClickListener click = new OnClickListener(){
        @Override
        public void onClick(View v) {
            if(checked){
                setChecked(false);
            }
            else {
                setChecked(true);
            }
        }
    };
    /**
     * Adds 0.5 before truncating to round half up: 10dp at density 2.75 gives 27.5 + 0.5 = 28.0,
     * so 28 pixels.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }
}
