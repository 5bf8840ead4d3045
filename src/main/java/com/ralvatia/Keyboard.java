/*
 * Keeps the soft keyboard and a bottom panel (emoji_div, holding either the emoji grid or the
 * menu) from fighting over the same space, so the panel can take the keyboard's place at the
 * keyboard's height. The keyboard height is measured after taps on edit as max minus the scroll
 * view's height, and stored in SharedPreferences under "soft_input_height". Showing the panel
 * either hides the keyboard and sizes the panel to that height, or slides content up by it with an
 * ObjectAnimator; hideEmoji reverses this. The touch listeners and the keyboard callbacks share
 * the flags open, move, lock, key_board_open and keyboard_close_type. initView must run before any
 * method that touches the views, and content must be set before showEmoji or hideEmoji animate it.
 */
package com.ralvatia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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

import tools.MyToast;

/**
 * 聊天输入区的软键盘与表情/菜单面板切换
 */
public class Keyboard {
    /**
     * Static, so release can cancel whichever translation animation is still running before a new
     * one replaces it.
     */
    static ObjectAnimator anim;
    InputMethodManager mInputManager;
    public SharedPreferences sp;
    /**
     * Reference height that getSupportSoftInputHeight subtracts the scroll view's height from.
     */
    int max = 0;
    MyScrollView scrollview;
    public View content;//用来平移的内容区域
    EditText edit;
    View gridview;
    public MsgListView listview;
    View emoji_div;
    ImageView emoji_btn;
    View menu_div;
    Context context;
    Activity activity;
    View add_btn;

    /**
     * The context is cast to Activity, so any other Context throws here. ADJUST_RESIZE makes the
     * window shrink when the keyboard opens, which is what lets the scroll view's height reveal
     * the keyboard height.
     */
    public Keyboard(Context context) {
        this.context = context;
        this.activity = (Activity) context;
        mInputManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        sp = activity.getSharedPreferences("yunqingsu", Context.MODE_PRIVATE);
    }

    /**
     * The first value is always taken; later values only replace it when within 200 px. For
     * example, with max 1800, 1750 is accepted, but 1100 (a keyboard-shrunk height, 700 away) is
     * ignored.
     */
    public void setMax(int x) {
        log("sexMax:" + x);
        if (max == 0) max = x;
        else {
            if (Math.abs(x - max) < 200) max = x;
        }
    }

    View.OnTouchListener content_touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            motionEvent.getAction();
            return false;
        }
    };


    /**
     * @param edit        输入
     * @param emoji_div   表情div
     * @param emoji_btn   表情按钮
     */

    public void initView(MyScrollView scrollview, EditText edit, View emoji_div, View menu_div, ImageView emoji_btn, View add_btn) {

        this.add_btn = add_btn;
        this.scrollview = scrollview;
        this.edit = edit;
        this.emoji_div = emoji_div;
        this.menu_div = menu_div;
        // emoji_div must contain R.id.gridview; showEmojiType switches between this grid and
        // menu_div.
        this.gridview = emoji_div.findViewById(R.id.gridview);
        this.emoji_btn = emoji_btn;


        edit.setOnTouchListener(edit_touch);
        // Both buttons share emoji_touch, which tells them apart by view id.
        emoji_btn.setOnTouchListener(emoji_touch);
        add_btn.setOnTouchListener(emoji_touch);
        scrollview.setOnTouchListener(content_touch);
        SoftKeyBoardListener.setListener(activity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // Auto-scroll to the bottom only when the keyboard opens from a fully closed
                // state: no panel showing and content not translated. key_board_open is still the
                // old value here because it is set just below.
                if (!isSoftInputShown() && !isEmojiShown() && !move && emoji_div.getVisibility() == View.GONE) {
                    scrollview.smoothScrollBy(0, 1000);
                }
                key_board_open = true;

            }

            @Override
            public void keyBoardHide(int height) {
                // "user" means this class hid the keyboard itself to show the panel, so the icon
                // and panel are left alone. "sys" resets the icon and closes the panel.
                if (keyboard_close_type.equals("sys")) {
                    emoji_btn.setImageResource(R.drawable.msg_emoji);
                }
                key_board_open = false;
                if (keyboard_close_type.equals("sys")) {
                    hideEmoji();
                }
            }

            @Override
            public void keyBoardChange() {
                MyToast.show(context, "change");
            }
        });

    }


    public void unlock() {
        // lock clears 300 ms after the last handled or ignored tap, so taps inside that window are
        // dropped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lock = false;
                log("unlock");
            }
        }, 300);
    }

    Handler handler = new Handler();
    boolean open = false;
    boolean move = false;
    /**
     * Either "sys" or "user"; keyBoardHide reads it to decide whether the panel should close too.
     */
    String keyboard_close_type = "sys";
    boolean key_board_open = false;
    View.OnTouchListener edit_touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            keyboard_close_type = "sys";
            int me = motionEvent.getAction();
            if (me == MotionEvent.ACTION_UP) {
                if (!lock) {
                    lock = true;

                    // The 300 ms delay lets the keyboard appear and the window resize before the
                    // height is measured and the panel is hidden in its favour.
                    edit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveHeight();
                            if (open) {
                                emoji_div.setVisibility(View.GONE);
                                open = false;
                            }
                            unlock();
                        }
                    }, 300);
                } else {
                    unlock();
                }
            }
            return false;
        }
    };


    /**
     * The icon shows the keyboard while the grid is up, so the next tap reads as "back to
     * keyboard". Any emoji_type other than "emoji" or "menu" leaves both hidden.
     */
    public void showEmojiType() {
        menu_div.setVisibility(View.GONE);
        gridview.setVisibility(View.GONE);
        if (emoji_type.equals("emoji")) {
            emoji_btn.setImageResource(R.drawable.msg_keyboard);
            gridview.setVisibility(View.VISIBLE);
        }
        if (emoji_type.equals("menu")) {
            menu_div.setVisibility(View.VISIBLE);
            emoji_btn.setImageResource(R.drawable.msg_emoji);
        }
    }


    /**
     * Returns "" when neither part is visible; emoji_touch compares the result with emoji_type to
     * choose between toggling and switching.
     */
    public String getEmojiType() {
        if (gridview.getVisibility() == View.VISIBLE) return "emoji";
        if (menu_div.getVisibility() == View.VISIBLE) return "menu";
        return "";
    }

    boolean lock = false;
    String emoji_type = "emoji";
    View.OnTouchListener emoji_touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int me = motionEvent.getAction();
            if (me == MotionEvent.ACTION_UP) {


                int id = view.getId();
                // emoji_btn selects the grid and msg_add selects the menu; emoji_type then drives
                // showEmojiType.
                if (id == R.id.emoji_btn) emoji_type = "emoji";
                if (id == R.id.msg_add) emoji_type = "menu";


                log("emoji-up:" + lock);
                if (!lock) {
                    lock = true;
                    int height = getKeyBoardHeight();
                    // Keyboard open: swap it for the panel at the saved height without animating,
                    // since the panel fills the space the keyboard leaves.
                    if (isSoftInputShown()) {

                        emoji_btn.setImageResource(R.drawable.msg_keyboard);
                        keyboard_close_type = "user";
                        hideSoftInput();
                        emoji_div.setVisibility(View.VISIBLE);

                        showEmojiType();
                        setHeight(height);
                        open = true;
                    }
                    if (!isSoftInputShown()) {
                        if (isEmojiShown()) {
                            // The same button was tapped again, so return to the keyboard. The
                            // panel goes INVISIBLE rather than GONE so it keeps its space until
                            // the keyboard fills it. A different button only swaps the panel's
                            // content.
                            if (getEmojiType().equals(emoji_type)) {
                                emoji_btn.setImageResource(R.drawable.msg_emoji);
                                keyboard_close_type = "sys";
                                showSoftInput();
                                emoji_div.setVisibility(View.INVISIBLE);
                                open = false;
                            } else {
                                showEmojiType();
                            }
                        } else {
                            // Nothing open: if content is not translated, slide it up via
                            // showEmoji. If move is set, content is already shifted, so the panel
                            // is only shown at the saved height.
                            if (!move) {
                                showEmojiType();
                                showEmoji();
                            } else {
                                emoji_btn.setImageResource(R.drawable.msg_keyboard);
                                keyboard_close_type = "user";
                                hideSoftInput();
                                emoji_div.setVisibility(View.VISIBLE);
                                showEmojiType();
                                setHeight(height);
                                open = true;
                            }

                        }
                    }

                    unlock();
                } else {
                    unlock();
                }
            }
            return false;
        }
    };

    /**
     * 点击显示表情.赋值动画
     */
    public void showEmoji() {
        // Cancels any running slide first, so its end callback cannot fire after this one starts.
        release();
        if (open) return;

        int height = getKeyBoardHeight();


        emoji_div.setVisibility(View.VISIBLE);
        emoji_div.getLayoutParams().height = height;


        // Moves content from 0 to -height. With the default 660, content rises 660 px to uncover
        // the panel below it.
        anim = ObjectAnimator.ofFloat(content, "translationY", new float[]{0, -height});
        anim.setDuration(260);
        Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                lockContentHeight();
                emoji_div.clearAnimation();
                release();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
        anim.addListener(animListener);
        anim.start();
        // The flags are set when the animation starts, not when it ends, so a tap during the 260
        // ms already sees the panel as open.
        open = true;
        move = true;
    }


    public void hideEmoji() {
        emoji_btn.setImageResource(R.drawable.msg_emoji);
        release();
        // The panel is GONE or zero-height, so reset everything at once without animating.
        if (!isEmojiShown()) {
            emoji_div.setVisibility(View.GONE);
            setHeight(0);
            setMove(0);
            move = false;
            unlockContentHeightDelayed();
            return;
        }
        int time = 300;
        // 260 ms when the panel is VISIBLE, 300 ms otherwise, such as when it was left INVISIBLE.
        if (emoji_div.getVisibility() == View.VISIBLE) time = 260;
        int height = emoji_div.getHeight();
        int start = 0;
        // If content was slid up, animate it from -height back to 0. For example, a height of 660
        // gives -660 → 0.
        if (move) {
            start = -height;
            height = 0;
        }
        // Cleared before the animation, so interceptBackPress and showEmoji treat the panel as
        // closed right away.
        open = false;
        anim = ObjectAnimator.ofFloat(content, "translationY", new float[]{start, height});
        Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the slide ends: the panel is GONE, its height is 0, content translation is
                // reset, and the scroll view's weight is restored 200 ms later.
                emoji_div.setVisibility(View.GONE);
                setHeight(0);
                setMove(0);
                move = false;
                unlockContentHeightDelayed();
                emoji_div.clearAnimation();
                release();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
        anim.addListener(animListener);
        anim.setDuration(time);
        anim.start();
    }


    /**
     * Listeners are removed before cancel because ObjectAnimator.cancel also calls onAnimationEnd,
     * which would otherwise run the end handlers above.
     */
    public void release() {

        emoji_div.clearAnimation();
        if (anim != null) {
            anim.removeAllListeners();
            anim.removeAllUpdateListeners();
            anim.cancel();
        }
    }


    /**
     * A zero-length animation from height to height sets translationY immediately; setMove(0)
     * undoes showEmoji's shift.
     */
    public void setMove(int height) {
        ObjectAnimator a = ObjectAnimator.ofFloat(content, "translationY", new float[]{height, height});
        a.setDuration(0);
        a.start();
    }




    /**
     * emoji_div's parent must be a LinearLayout, or the cast throws.
     */
    public void setHeight(int keyboard_height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) emoji_div.getLayoutParams();
        lp.height = keyboard_height;
        emoji_div.setLayoutParams(lp);
    }

    public void saveHeight() {

        // A 200 ms delay lets the resize settle. Only positive results are stored, so a
        // measurement taken with the keyboard closed keeps the previous value. For example, max
        // 1800 and a scroll view of 1140 saves 660.
        edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                int height = getSupportSoftInputHeight();
                log("--saveHeight():-height=" + height);
                if (height > 0) sp.edit().putInt("soft_input_height", height).apply();
            }
        }, 200);
    }


    /**
     * Returns true when it closed the panel, so the caller can skip default back handling.
     */
    public boolean interceptBackPress() {
        if (open) {
            hideEmoji();
            return true;
        }
        return false;
    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half up: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    //键盘状态--------------------------------------------------------------------------------
    public boolean isSoftInputShown() {
        return key_board_open;
    }

    //开关键盘
    public void showSoftInput() {
        edit.requestFocus();
        mInputManager.showSoftInput(edit, 0);
    }

    /**
     * With the keyboard up, only the keyboard is hidden; keyBoardHide then also closes the panel
     * when the close type is "sys".
     */
    public void Close() {
        emoji_btn.setImageResource(R.drawable.msg_emoji);
        if (isSoftInputShown()) hideSoftInput();
        else hideEmoji();
    }

    public void hideSoftInput() {
        mInputManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }


    /**
     * Pins the scroll view to its current pixel height with weight 0 in its layout params, so it
     * does not stretch while content is translated.
     */
    public void lockContentHeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollview.getLayoutParams();
        params.height = scrollview.getHeight();
        params.weight = 0.0F;
    }

    /**
     * After 200 ms the scroll view gets weight 1 back so it fills the space again.
     */
    public void unlockContentHeightDelayed() {
        edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollview.getLayoutParams();
                params.height = scrollview.getHeight();
                params.weight = 1.0F;
                scrollview.setLayoutParams(params);
            }
        }, 200);
    }

    public boolean isEmojiShown() {
        // Both conditions must hold: an INVISIBLE or zero-height panel counts as not shown.
        return emoji_div.getHeight() != 0 && emoji_div.getVisibility() == View.VISIBLE;
    }

    public boolean isMenuShown() {
        return menu_div.isShown();
    }


    /**
     * 获取软件盘的高度
     */
    public int getSupportSoftInputHeight() {
        // Near 0 with the keyboard closed; with it open, the keyboard's height.
        return max - scrollview.getHeight();
    }


    public int getKeyBoardHeight() {
        // 660 px is used until saveHeight has stored a measurement.
        return sp.getInt("soft_input_height", 660);
    }


    public void log(String msg) {
        // Logged at error level under tag "--".
        Log.e("--", "keyboard:" + msg);
    }
}
