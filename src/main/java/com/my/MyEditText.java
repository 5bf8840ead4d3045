/*
 * Labelled text field built from the my_edit_text layout: the attribute constructor reads
 * android:title, android:hint and android:tag, where the tag picks the input type and which
 * helpers are wired. For editable fields a text watcher shows the clear icon only while there is
 * text, the clear icon empties and refocuses the field, and for the "password" tag a second icon
 * toggles between hidden and visible password input, tracked in state. The public methods mostly
 * pass straight through to the inner EditText.
 */
package com.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

@SuppressLint("AppCompatCustomView")
public class MyEditText extends RelativeLayout {
    public Context context;
    public EditText edit_text;
    public ImageView c_clear;
    public ImageView c_show;
    public TextView edit_title;
    public void setHint(String msg){
        edit_text.setHint(msg);
    }
    public void setSelection(int i){
        edit_text.setSelection(i);
    }
    /**
     * Does not inflate the layout, so edit_text and the icons stay null and every delegating
     * method here would fail on this instance.
     */
    public MyEditText(Context context) {
        super(context);
        this.context = context;
    }
    public void addTextChangedListener(TextWatcher watch){
        edit_text.addTextChangedListener(watch);
    }
    public void setClick(OnClickListener listener){
        edit_text.setOnClickListener(listener);
    }
    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.my_edit_text, this, true);
        c_clear = (ImageView) this.findViewById(R.id.c_clear);
        c_show = (ImageView) this.findViewById(R.id.c_show);
        edit_title = (TextView) this.findViewById(R.id.edit_title);
        edit_text = (EditText) this.findViewById(R.id.edit_text);

        String title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        String hint = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint");
        // Without a title the label is removed and the field's padding dropped, so the text starts
        // at the left edge.
        if(title == null){
            edit_title.setVisibility(GONE);
            edit_text.setPadding(0,0,0,0);
        }
        if(title != null)
            edit_title.setText(title);
        if(hint != null)
            edit_text.setHint(hint);
        // Each known tag sets its own input type; an unknown tag leaves the type from the layout.
        if(tag != null){
            if(tag.equals("text"))
                edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
            // Read-only mode: with no key listener and no focus the text can only be set in code;
            // the listeners below are also skipped for this tag.
            if(tag.equals("fix")){
                edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                edit_text.setClickable(false);
                edit_text.setFocusable(false);
                edit_text.setKeyListener(null);
            }
            if(tag.equals("small")){
                edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                edit_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                edit_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            }
            if(tag.equals("password"))
                edit_text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if(tag.equals("phone"))
                edit_text.setInputType(InputType.TYPE_CLASS_PHONE);
            if(tag.equals("number"))
                edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The two flags occupy different bits, so adding them equals OR-ing them: text input
            // shown as a visible password.
            if(tag.equals("password2"))
                edit_text.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD+InputType.TYPE_CLASS_TEXT);
        }
        // Only the "password" tag gets the show/hide icon; "password2" is already visible and has
        // none.
        if("password".equals(tag))
            c_show.setVisibility(VISIBLE);
        else
            c_show.setVisibility(GONE);
        // A "fix" field gets no clear, watcher or toggle listeners, so its clear icon keeps its
        // layout visibility.
        if("fix".equals(tag))
            ;
        else{
            c_clear.setOnClickListener(listener);
            edit_text.addTextChangedListener(new EditChangedListener());
            c_show.setOnClickListener(listener_show);
        }
        setClickable(true);
    }
    /**
     * Set by HideClear to stop the watcher from showing the clear icon again after the icon is
     * hidden.
     */
    boolean hide_clear = false;
    public void HideClear(){
        hide_clear = true;
        c_clear.setVisibility(GONE);
    }
    public void setText(String text){
        edit_text.setText(text);
    }
    public String getText(){
        return edit_text.getText().toString();
    }
    public void Focus(){
        // Restores focusability first because requestFocus does nothing on a view that cannot take
        // focus, as the "fix" tag leaves it.
        edit_text.setFocusable(true);
        edit_text.setFocusableInTouchMode(true);
        edit_text.requestFocus();
        edit_text.requestFocusFromTouch();
    }
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }
    OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Emptying the text fires afterTextChanged, which makes the clear icon INVISIBLE
            // unless hide_clear is set.
            edit_text.setText("");
            Focus();
        }
    };
    OnFocusChangeListener focus = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus==true){
                String s = getText();
                if(!s.equals(""))
                    c_clear.setVisibility(VISIBLE);
            }
            else
                c_clear.setVisibility(INVISIBLE);
        }
    };
    /**
     * Starts as "hide" to match the hidden-password input type set for the "password" tag;
     * listener_show flips it on each tap.
     */
    public String state = "hide";
    OnClickListener listener_show = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(state.equals("hide")){
                state = "show";
                edit_text.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                c_show.setImageResource(R.drawable.my_text_show);
            }
            else {
                state = "hide";
                edit_text.setInputType(InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_VARIATION_PASSWORD);
                c_show.setImageResource(R.drawable.my_text_hide);
            }
            // 光标置于结尾，重新定位光标位置
            String txt = getText();
            // With text "abc" the selection becomes 3, after the last character.
            edit_text.setSelection(txt.toString().length());
        }
    };
    // 当控件发生变化  安卓内置 监听
    class EditChangedListener implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // HideClear's choice takes precedence over the text state.
            if(hide_clear) return;
            String txt = getText();
            // Empty text uses INVISIBLE rather than GONE, so the icon keeps its space and the
            // layout does not shift as typing starts.
            if(!txt.equals(""))
                c_clear.setVisibility(VISIBLE);
            else
                c_clear.setVisibility(INVISIBLE);
        }
    }
}
