/*
 * A small text label styled by a type name. The type selects a colour resource with that name and
 * a drawable named tag_color_ followed by the type. When either resource is missing it falls back
 * to grey or tag_color_white. The label uses 10 sp text and 2 dp padding on every side. The text
 * constructor removes "(type)" markers from the shown text, and init must run after type is set
 * because it resolves both resources from it.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalvinor.qingsu.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tag extends AppCompatTextView {
    public Context context;
    public String type;

    public Tag(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public Tag(Context context, String text) {
        super(context);
        this.context = context;
        type = getTopicType(text);
        if(type.equals("")) {
            type="black";
        }
        type="listen";
        setText(getTopicText(text));
        init();
    }

    public Tag(Context context, AttributeSet attrs) {
        super(context, attrs,R.style.add_text);
        this.context = context;
        init();
    }

    public void init() {
        int color;
        int drawable;
        String packageName = context.getApplicationInfo().packageName;
        // getIdentifier returns 0 when no resource has the name, and that 0 is what triggers each
        // fallback below.
        color = type == null ? 0 : context.getResources().getIdentifier(type, "color", packageName);
        if (color == 0) {
            color = R.color.grey;
        }
        drawable = context.getResources().getIdentifier("tag_color_" + type, "drawable", packageName);
        if (drawable == 0) {
            drawable = R.drawable.tag_color_white;
        }

        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTextColor(context.getResources().getColor(color));
        setBackgroundResource(drawable);

        int padding = dip2px(2);
        setPadding(padding, padding, padding, padding);
    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * 去掉"(类型)"标记后的文字
     *
     */
    public String getTopicText(String a) {
        // Removes every lowercase marker in parentheses, so "Jazz(music)" becomes "Jazz". The
        // regex is case-sensitive, so a marker like "(Music)" stays in the text.
        String regex = "(\\([a-z]+\\))";
        String text = a.replaceAll(regex, "");
        return text;
    }

    /**
     * 取出括号中的类型，没有则返回空串
     *
     */
    public String getTopicType(String a) {
        String type = "";
        // Unlike getTopicText, this match ignores case, and only the first match counts:
        // "a(x)b(y)" gives "x".
        Pattern pattern = Pattern.compile("(\\([a-z]+\\))", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(a);
        if (matcher.find()) {
            type=matcher.group().replaceAll("\\(|\\)","");
        }
        return type;
    }
}
