/*
 * A menu row with an icon, a title and a number, configured from XML. android:tag names the icon
 * drawable, and with user_menu_ removed it also gives the type that is passed on. The public
 * listener opens TopActivity when the type is rank and SearchTypeActivity otherwise, putting type
 * and name into the extras. The listener is not attached here, so the row's owner has to register
 * it for clicks.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.SearchTypeActivity;
import com.jalvinor.qingsu.TopActivity;

public class UserMenu extends LinearLayout {
    public Context context;
    public ImageView c_icon;
    public TextView c_name, c_num;
    String type;
    String name;

    /**
     * Inflates nothing, so the views, type and name stay null.
     */
    public UserMenu(Context mycontext) {
        super(mycontext);
        context = mycontext;
    }

    public UserMenu(Context mycontext, AttributeSet attrs) {
        super(mycontext, attrs);
        context = mycontext;
        LayoutInflater.from(context).inflate(R.layout.user_menu, this, true);
        c_icon = (ImageView) this.findViewById(R.id.icon);
        c_name = (TextView) this.findViewById(R.id.name);
        c_num = (TextView) this.findViewById(R.id.num);

        String a_title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        String a_tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        type = a_tag;
        // replaceAll removes the prefix wherever it occurs, so user_menu_rank becomes rank, the
        // value the listener compares against.
        type = type.replaceAll("user_menu_", "");


        c_name.setText(a_title);
        name = a_title;
        if (a_tag != null) {
            int id;
            String packageName = mycontext.getApplicationInfo().packageName;
            id = context.getResources().getIdentifier(a_tag, "drawable", packageName);
            c_icon.setImageResource(id);
        }

    }

    public void setNum(String str) {
        c_num.setText(str);
    }

    /**
     * The context must be an Activity, because it is cast to call overridePendingTransition after
     * startActivity; the open animations replace the default transition.
     */
    public OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (type.equals("rank")) {
                Intent intent = new Intent(context, TopActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", type);
                bundle.putString("name", name);
                intent.putExtras(bundle);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            } else {
                Intent intent = new Intent(context, SearchTypeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", type);
                bundle.putString("name", name);
                intent.putExtras(bundle);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }
        }
    };
}
