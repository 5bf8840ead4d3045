/*
 * A clickable menu row that inflates msg_add_menu into itself. It reads two attributes in the
 * android namespace: android:title becomes the label, and android:tag names a drawable that is
 * looked up by name in the app's own package. Only the two-argument constructor, used when
 * inflating from XML, builds the children; the one-argument constructor leaves icon and title
 * unset.
 */
package com.ralvatia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class AddMenu extends LinearLayout {
    public ImageView icon;
    public TextView title;
    public Context context;

    public AddMenu(Context context) {
        super(context);
        this.context = context;
    }

    public AddMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.msg_add_menu, this, true);
        icon = (ImageView) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.title);

        String title_ = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android", "title");
        String icon_tag = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android", "tag");
        title.setText(title_);
        // The icon is only set when a tag is given. For example, tag "ic_add" resolves to the
        // drawable named ic_add, and getIdentifier returns 0 when no drawable has that name.
        if (icon_tag != null) {
            String packname = context.getApplicationInfo().packageName;
            int icon_res = context.getResources().getIdentifier(icon_tag, "drawable",packname);
            icon.setImageResource(icon_res);
        }
        this.setClickable(true);
    }

    public void setTitle(String title1) {
        title.setText(title1);
    }
}
