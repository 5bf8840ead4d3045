/*
 * Menu row built from the my_menu_long layout, with a title, a text and two buttons. android:tag
 * holds two comma-separated route keys stored as the buttons' content descriptions, and
 * android:contentDescription holds their two labels. A button tap sends a signed-out user (uid
 * "0") to login through UserUtils; otherwise the tapped button's key is matched to a target
 * activity, which is opened with the open animation.
 */
package com.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.IncomeActivity;
import com.jalvinor.qingsu.PayActivity;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.RecordActivity;
import com.jalvinor.qingsu.UserUtils;
import com.jalvinor.qingsu.WithdrawActivity;

import tools.User;

@SuppressLint("AppCompatCustomView")
public class MyMenuLong extends RelativeLayout implements View.OnClickListener{
    public Context context;
    public TextView text,button,button2;
    public TextView title;
    /**
     * Creates user and userUtils but no views, so this instance has no buttons and setTitle or
     * setText would fail.
     */
    public MyMenuLong(Context context) {
        super(context);
        this.context = context;
        user = new User(context);
        userUtils = new UserUtils(context,"");
    }
    public MyMenuLong(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.my_menu_long, this, true);
        title = (TextView) this.findViewById(R.id.title);
        text = (TextView) this.findViewById(R.id.text);
        button = findViewById(R.id.button);
        button.setOnClickListener(this);
        button2 = findViewById(R.id.button2);
        button2.setOnClickListener(this);

        String txt = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        // The tag is required and needs a comma: "home_pay,home_record" gives "home_pay" and
        // "home_record"; a null tag throws NullPointerException and one without a comma throws
        // ArrayIndexOutOfBoundsException.
        String text[] = tag.split(",");
        // The route keys live on the buttons themselves and are read back in onClick.
        button.setContentDescription(text[0]);
        button2.setContentDescription(text[1]);
        String txt2 = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
        // Without labels both buttons are hidden, though their route keys are still set.
        if(txt2 == null){
            button.setVisibility(GONE);
            button2.setVisibility(GONE);
        }
        else{
            // The labels follow the same two-part comma rule as the tag.
            String txt3[] = txt2.split(",");
            button.setVisibility(VISIBLE);
            button.setText(txt3[0]);
            button2.setVisibility(VISIBLE);
            button2.setText(txt3[1]);
        }

        user = new User(context);
        userUtils = new UserUtils(context,"");
        title.setText(txt);
        setClickable(true);
    }
    String tag = "";
    User user;
    UserUtils userUtils;
    public void onClick(View v) {
        // The uid is read on every click, so a login made after this view was built takes effect
        // at once.
        if (user.getUID2().equals("0")) {
            userUtils.Login();
            return;
        }
        int id = v.getId();
        if (id == R.id.button || id == R.id.button2) {
            // Each key is compared separately; a key not listed starts nothing, yet the open
            // transition below is still applied.
            String tag = v.getContentDescription().toString();
            if(tag.equals("home_withdraw")){
                Intent inte = new Intent(context, WithdrawActivity.class);
                context.startActivity(inte);
            }
            if(tag.equals("home_income")){
                Intent inte = new Intent(context, IncomeActivity.class);
                context.startActivity(inte);
            }
            if(tag.equals("home_record")){
                Intent inte = new Intent(context, RecordActivity.class);
                context.startActivity(inte);
            }
            // Maps to the same RecordActivity as "home_record".
            if(tag.equals("home_bean")){
                Intent inte = new Intent(context, RecordActivity.class);
                context.startActivity(inte);
            }
            if(tag.equals("home_pay")){
                Intent inte = new Intent(context, PayActivity.class);
                context.startActivity(inte);
            }
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }
    public void setTitle(String msg){
        this.title.setText(msg);
    }
    /**
     * Shows the text view, which may start hidden in the layout, and applies the given colour as
     * an int.
     */
    public void setText(String msg, int color){
        text.setVisibility(VISIBLE);
        this.text.setText(msg);
        this.text.setTextColor(color);
    }
    public void setText(String msg){
        text.setVisibility(VISIBLE);
        this.text.setText(msg);
    }
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half up, e.g. 4dp at density 1.5 gives 6.0 + 0.5 = 6.5, truncated to 6.
        return (int)(dpValue * scale + 0.5f);
    }
    public void showRed(){

    }
}
