/*
 * Coordinates the soft keyboard with a panel (emoji_div) that shows either an emoji grid or a
 * menu. initView must run first, since it stores the views and installs every listener. The panel
 * is sized to the keyboard height saved in SharedPreferences, so switching between panel and
 * keyboard keeps the input row in place. The list is locked to a fixed height with weight 0 during
 * a switch and unlocked to weight 1 afterwards. That saved height is measured as max, supplied
 * through setMax, minus the list's height while the keyboard is up.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvinor.qingsu.R;

public class KeyBox {
    public SharedPreferences sp;
    Activity activity;
    Context context;
    InputMethodManager mInputManager;
    public MsgListView listview; 
    View emoji_div,menu_div,add_btn,emoji_del,gridview;
    ImageView emoji_btn;
    int max = 0;
    EditText edit;
    boolean key_open = false,emoji_open=false;
    Handler handler = new Handler();
    
    String emoji_type="emoji";
    /**
     * On finger up, the tapped view picks the wanted type. If the panel already shows that type,
     * the keyboard returns; a different type swaps the panel's contents. A hidden panel is opened,
     * after hiding the keyboard when it is up. Returning false lets the view still handle the
     * touch.
     */
    View.OnTouchListener emoji_touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int id = v.getId();
                if (id == R.id.emoji_btn) {emoji_type = "emoji";}
                if (id == R.id.msg_add) {emoji_type = "menu";}
                if(isEmojiShown()){
                    if(getEmojiType()==emoji_type){
                        closeEmoji();lockContentHeight();showSoftInput();
                        emoji_btn.setImageResource(R.drawable.msg_emoji);
                    }else{
                        showEmoji();
                    }
                }
                else{
                    if(key_open){
                        hideSoftInput();
                        openEmoji();
                        lockContentHeight();
                    }else{
                        openEmoji();lockContentHeightDelayed();selectLast();
                    }
                }
            }
            return false;
        }
    };
    
    View.OnTouchListener edit_touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap on the edit box raises the keyboard, so saveHeight measures it after a
                // delay.
                saveHeight();
            }
            return false;
        }
    };
    
    public KeyBox(Context context) {
        this.context=context;
        activity=(Activity)context;
        mInputManager= (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Adjust-resize makes the window shrink for the keyboard, which is what lets the list's
        // height reveal the keyboard height.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        sp=activity.getSharedPreferences("yunqingsu", Context.MODE_PRIVATE);
    }
    public void initView(MsgListView listview, EditText edit,View emoji_div,View menu_div,ImageView emoji_btn,View add_btn,View emoji_del){
        this.emoji_del=emoji_del;this.add_btn=add_btn;
        this.listview=listview;this.edit=edit;this.emoji_div=emoji_div;this.menu_div=menu_div;
        gridview=emoji_div.findViewById(R.id.gridview);
        this.emoji_btn=emoji_btn;
        emoji_btn.setOnTouchListener(emoji_touch);add_btn.setOnTouchListener(emoji_touch);
        edit.setOnTouchListener(edit_touch);
        
        // When the keyboard appears, the panel is closed while the list is locked, and the unlock
        // is delayed by 300 ms so weight 1 takes effect only after that delay.
        SoftKeyBoardListener.setListener(activity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                @Override
                public void keyBoardShow(int softHeight) {
                	selectLast();
                	key_open=true;
                	log("show");
                	lockContentHeight();
                	closeEmoji();
                	unlockContentHeightDelayed();
                }
                @Override
                public void keyBoardHide(int softHeight) {
                    key_open=false;
                    log("close");
                	// Reset only when the panel is hidden, because an open emoji panel shows the
                	// keyboard icon.
                	if(!isEmojiShown()){emoji_btn.setImageResource(R.drawable.msg_emoji);}
                }
                @Override
                public void keyBoardChange() {
                    log("change");
                }
            });
    }
    public void selectLast(){
        handler.postDelayed(new Runnable(){public void run(){listview.selectLast();}},300);  
    }
    
    /**
     * Swaps the panel's contents without changing its height; the emoji grid shows the keyboard
     * icon since tapping it again returns to the keyboard.
     */
    public void showEmoji(){
        gridview.setVisibility(View.GONE);menu_div.setVisibility(View.GONE);
        if(emoji_type.equals("emoji")){
            gridview.setVisibility(View.VISIBLE);
            emoji_btn.setImageResource(R.drawable.msg_keyboard);
            emoji_del.setVisibility(View.VISIBLE);
        }
        if(emoji_type.equals("menu")){
            menu_div.setVisibility(View.VISIBLE);
            emoji_btn.setImageResource(R.drawable.msg_emoji);
            emoji_del.setVisibility(View.INVISIBLE);
        }
    }

    public void openEmoji(){
        if(!isEmojiShown()){
            // The saved keyboard height sizes the panel, so it takes the keyboard's place on
            // screen.
            int height = getKeyBoardHeight();
            emoji_div.setVisibility(View.VISIBLE);
            setHeight(height);
            emoji_open=true;
            gridview.setVisibility(View.GONE);menu_div.setVisibility(View.GONE);
            if(emoji_type.equals("emoji")){
               gridview.setVisibility(View.VISIBLE);
               emoji_btn.setImageResource(R.drawable.msg_keyboard);
               emoji_del.setVisibility(View.VISIBLE);
            }
            if(emoji_type.equals("menu")){
               menu_div.setVisibility(View.VISIBLE);
               emoji_del.setVisibility(View.INVISIBLE);
            }
            edit.requestFocus();      
        }else{showSoftInput();closeEmoji();unlockContentHeight();}
    }
    public  void closeEmoji(){
        emoji_btn.setImageResource(R.drawable.msg_emoji);
        emoji_open=false;
        emoji_div.setVisibility(View.GONE);
        setHeight(0);
        unlockContentHeight();
    }
    
    /**
     * getHeight is the last laid-out height, so a panel made visible but not yet laid out counts
     * as not shown.
     */
    public boolean isEmojiShown() {
        return emoji_div.getHeight()!=0&&emoji_div.getVisibility()==View.VISIBLE;
    }
    public void hideSoftInput() { 
        mInputManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    } 
    public void showSoftInput() {
        edit.requestFocus();
        mInputManager.showSoftInput(edit, 0);
    }
    public boolean interceptBackPress() {
        // The back press is consumed only while the panel is open.
        if (emoji_open) {closeEmoji();return true;}
        return false;
    }
    
    public void setHeight(int l){
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)emoji_div.getLayoutParams();
        layoutParams.height = l;
        emoji_div.setLayoutParams(layoutParams);  
    }
    
    public void lockContentHeightDelayed() {
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listview.getLayoutParams();
                    params.height = listview.getHeight();
                    params.weight = 0.0f;
                }
            }, 300);
    }
    /**
     * Fixes the list at its current pixel height with weight 0, so it no longer takes up the space
     * left over; the params are changed in place without setLayoutParams.
     */
    public void lockContentHeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listview.getLayoutParams();
        params.height = listview.getHeight();
        params.weight = 0.0f;
    }
    public void unlockContentHeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listview.getLayoutParams();
        params.height = listview.getHeight();
        // Weight 1 lets the list stretch over the remaining space again.
        params.weight = 1.0f;
    }
    public void unlockContentHeightDelayed() {
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listview.getLayoutParams();
                    params.height = listview.getHeight();
                    params.weight = 1.0f;
                }
            }, 300);
    }
    public void saveHeight(){
        // After 300 ms the keyboard is expected to be up. Example: max 1800 and list height 1140
        // store 660; zero or negative results are not stored.
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int height=getSupportSoftInputHeight();
                    log("--saveHeight():-height=" +height);
                    if(height>0)sp.edit().putInt("soft_input_height", height).apply();
                }
            }, 300);
    }
    
    public int getSupportSoftInputHeight() {
        return max - listview.getHeight();
    }
    public void setMax(int max0){
        // The first value is always taken. Later values count only within 200 of the current max:
        // from 1800, 1750 is accepted and 1100 ignored.
        log("sexMax:"+max0);
        if(this.max==0){this.max=max0;}
        else{if(Math.abs(max0-this.max)<200){this.max=max0;}}
    }
    
    public String getEmojiType(){
       if(gridview.getVisibility()==View.VISIBLE){return "emoji";}
       if(menu_div.getVisibility()==View.VISIBLE){return "menu";}
       // Empty string when neither the grid nor the menu is visible.
       return "";
    }
    
    public void Close(){
        if(key_open)hideSoftInput();
        if(emoji_open)closeEmoji();
    }
    public int getKeyBoardHeight(){
        // 660 pixels is used until a measured height has been saved.
        return sp.getInt("soft_input_height", 660);
    }
    public void log(String s){Log.e("--","keyboard:"+s);}
}
