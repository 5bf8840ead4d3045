/*
 * A toggleable topic chip inflated from topic_view. It keeps the raw entry in content and shows it
 * with any "(type)" marker removed. A click flips the checked state, restyles the chip, and
 * reports the raw content to a TagListener through add or del. The checked flag is also merged
 * into the drawable state as state_checked. The code constructor sets up clicking and a hidden
 * count badge, while the XML constructor only sets the text.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.TopicActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicView extends RelativeLayout implements View.OnClickListener {
    public Context context;
    public String type = "";
    public String content = "";
    public TextView c_text;
    TextView c_num;
    public String text = "";
    public boolean checked = false;
    public int index;
    FlowLayout parent;
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public TopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.topic_view, this, true);
        this.context = context;
        String a_text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        c_text = (TextView) this.findViewById(R.id.c_text);

        // content keeps the marker, so listeners and getTopicType see the original entry; text
        // holds the cleaned form that is displayed.
        content = a_text;
        text = getTopicText(a_text);
        c_text.setText(text);
    }

    public TopicView(Context context, String btype, String text) {
        super(context);
        this.context = context;
        type = btype;
        LayoutInflater.from(context).inflate(R.layout.topic_view, this, true);

        c_text = (TextView) this.findViewById(R.id.c_text);
        c_num = (TextView) this.findViewById(R.id.c_num);
        // The count badge stays hidden until setNum receives a positive number.
        c_num.setVisibility(GONE);

        content = text;
        this.text = getTopicText(text);
        c_text.setText(this.text);


        this.setOnClickListener(this);
        this.setClickable(true);
        setChecked(false);

        // A content of exactly one space keeps its place in the flow but is not drawn, because
        // INVISIBLE still takes up room, unlike GONE.
        if(content.equals(" ")){
            this.setVisibility(INVISIBLE);
        }
    }

    /**
     * 去掉"(类型)"标记后的文字
     */
    public String getTopicText(String a) {
        // Same rule as in Tag: only lowercase markers are removed, so "Jazz(music)" shows as
        // "Jazz".
        String regex = "(\\([a-z]+\\))";
        String text = a.replaceAll(regex, "");
        return text;
    }

    /**
     * 取出content括号中的类型，没有则返回空串
     */
    public String getTopicType() {
        String type = "";
        // Reads content, not the shown text, which no longer has the marker. For example,
        // "Jazz(music)" gives "music".
        Pattern pattern = Pattern.compile("(\\([a-z]+\\))", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            type = matcher.group().replaceAll("\\(|\\)", "");
        }
        return type;
    }

    public void setNum(int num) {
        if (num <= 0) {
            c_num.setVisibility(GONE);
        } else {
            c_num.setVisibility(VISIBLE);
            c_num.setText("" + num);
        }
    }

    /**
     * Asks the superclass for one extra slot, so that mergeDrawableStates has room to add
     * state_checked.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setParent(FlowLayout layout) {
        parent=layout;
    }

    /**
     * The new state is applied before the listener runs, so add or del sees the chip already
     * restyled. A listener must be set before the first click.
     */
    @Override
    public void onClick(View v) {
        if (isChecked()) {
            setChecked(false);
            listener.del(content);
        } else {
            setChecked(true);
            listener.add(content);
        }
    }

    /**
     * refreshDrawableState re-runs onCreateDrawableState, so state-list drawables pick up the new
     * flag. The explicit background and colour then style c_text itself.
     */
    public void setChecked(boolean bl) {
        checked = bl;
        refreshDrawableState();
        if (bl) {
            c_text.setBackgroundResource(R.drawable.tag_bg_true);
            c_text.setTextColor(getResources().getColor(R.color.white));
            int a = index;
        } else {
            c_text.setBackgroundResource(R.drawable.tag_bg_false);
            c_text.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Changes only the displayed text; content, which is what the listener receives, stays the
     * same.
     */
    public void setText(String a) {
        text = a;
        c_text.setText(a);
    }

    public String getText() {
        return text;
    }

    TopicActivity.TagListener listener;

    public void setListener(TopicActivity.TagListener l) {
        listener = l;
    }
}
