/*
 * A ScrollView with pull-to-refresh. A header box is hidden above the content by a negative top
 * padding of hide_height, follows the finger at half speed while dragged, and is animated back on
 * release. If the drag passes hide_height, the load is armed: when the release animation ends, a
 * worker thread fetches url, then the handler animates the header away and passes the reply to the
 * LoadListener. String fields hold the gesture state, and lock blocks a second load while one is
 * running. setBox, setLoad and setListener must all be called before touches or loads.
 */
package com.list;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvinor.qingsu.R;

import tools.myURL;

public class UserScrollView extends ScrollView implements AbsListView.OnScrollListener {
    LinearLayout box;
    /**
     * Pixels of header kept hidden. The header's top padding runs from -hide_height when fully
     * hidden to 0 when fully shown.
     */
    int hide_height = 140;
    public Context context;
    public android.view.LayoutInflater inflater;
    public ImageView load;
    public String state = "ready";
    public String pull = "half";
    public int top = 0, firstY;
    public String url = "", response = "";
    public boolean lock = false;
    public String touch = "up";
    boolean iftop = false;

    LoadListener listener;

    public void setListener(LoadListener loadListener) {
        listener = loadListener;
    }

    public interface LoadListener {
        public void change(String response);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view. PageLoaded
     * runs there for every message, whether the fetch sent -1 or 1.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            PageLoaded();
        }
    };

    public UserScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public UserScrollView(Context context) {
        super(context);
        this.context = context;
    }

    public void setLoad(ImageView loadimg) {
        load = loadimg;
    }

    /**
     * The cast requires loading_list to be an AnimationDrawable, or it throws ClassCastException.
     */
    public void startLoad() {
        load.setImageResource(R.drawable.loading_list);
        load.setVisibility(View.VISIBLE);
        ((AnimationDrawable) load.getDrawable()).start();
    }

    public void showLoad() {
        load.setImageResource(R.drawable.loading_1);
        load.setVisibility(View.VISIBLE);
    }

    public void closeLoad() {
        load.setImageResource(R.drawable.loading_1);
        load.clearAnimation();
        load.setVisibility(View.INVISIBLE);
    }

    public void init() {
        state = "ready";
        firstY = 0;
        setHeadTop(0);
    }

    public void setHideHeight(int height) {
        hide_height = height;
    }

    public void setUrl(String url_) {
        url = url_;
    }

    /**
     * Back runs at once with the current top and pull values, and its end callback sets state to
     * ready while pull is half.
     */
    public void setBox(LinearLayout Hide) {
        box = Hide;
        Back();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int tempY;
        tempY = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ActionDown(tempY);
                break;
            case MotionEvent.ACTION_MOVE:
                ActionMove(tempY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ActionUp();
                break;
        }
        // Every event is still passed on to the ScrollView's own handling after the pull logic has
        // seen it.
        return super.onTouchEvent(ev);
    }

    /**
     * Negative y is clamped to 0. With hide_height 140 and y 60, the top padding becomes -80, so
     * 60 px of the header show.
     */
    public void setHeadTop(int y) {
        if (y <= 0)
            y = 0;

        int left = box.getPaddingLeft();
        int right = box.getPaddingRight();
        int bottom = box.getPaddingBottom();
        box.setPadding(left, y - hide_height, right, bottom);
    }

    public void ActionDown(int y) {
        firstY = y;
        box.clearAnimation();
    }

    public void LockList() {
        setEnabled(false);
    }

    public void UnlockList() {
        setEnabled(true);
    }

    /**
     * While ready, a move counts only when the content is scrolled to the very top. The first move
     * after each release only records firstY and returns, so the drag distance is measured from
     * that point.
     */
    public void ActionMove(int y) {
        setEnabled(false);
        if (state.equals("ready")) {
            if (!ScrollTop()) {
                return;
            }
        }
        if (touch.equals("up")) {
            firstY = y;
            box.clearAnimation();
            touch = "move";
            return;
        }
        Log.i("--", "-----------------top:" + top + "-----hide_height:"
                + hide_height);
        int mm = y - firstY;
        if (state.equals("ready") && ScrollTop() && mm > 0) {
            state = "pull";
            pull = "half";
        }
        if (state.equals("pull")) {
            LockList();
            // The header moves half as far as the finger. A 300 px drag sets top to 150, which
            // passes 140, switches pull to full and shows the load image; dragging back below 140
            // returns pull to half and hides the image.
            top = mm / 2;
            setHeadTop(top);
            if (top >= hide_height && pull.equals("half")) {
                pull = "full";
                load.setVisibility(View.VISIBLE);
                load.clearAnimation();
            }
            if (top < hide_height && pull.equals("full")) {
                pull = "half";
                load.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Releasing re-enables the view and resets touch, so the next move starts a new measurement. A
     * pull in progress is settled by Back.
     */
    public void ActionUp() {
        setEnabled(true);
        touch = "up";
        if (state.equals("pull"))
            Back();
    }

    public void FirstLoad() {
        if (!lock) {
            PageLoad();
        }
    }

    /**
     * lock is set before the thread starts, so FirstLoad cannot start a second fetch. response is
     * written on the worker thread and read only after the handler message arrives.
     */
    public void PageLoad() {
        startLoad();
        lock = true;
        new Thread() {
            public void run() {
                // A reply equal to "error" is sent as -1 and any other reply as 1. The handler
                // treats both the same way.
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    public void PageLoaded() {
        closeLoad();
        lock = false;
        state = "loaded";
        Back();
    }

    /**
     * Picks the animation range. Normally it runs from top to 0, or to hide_height when pull is
     * full so the header stays visible during the load. After a load it runs from hide_height to
     * 0. For example, a release at top 90 with pull half animates from 90 to 0.
     */
    public void Back() {
        int from = top;
        int to = 0;
        if (pull.equals("full")) {
            to = hide_height;
        }
        if (state.equals("loaded")) {
            from = hide_height;
            to = 0;
        }
        Anim2 anim = new Anim2(box, from, to);
        anim.setHideHeight(hide_height);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // After a load, this resets the state to ready and gives the reply to the listener.
            // After a full pull, it starts the fetch through FirstLoad. After a half pull, it just
            // returns the state to ready.
            public void onAnimationEnd(Animation animation) {
                box.clearAnimation();
                if (state.equals("loaded")) {
                    state = "ready";
                    listener.change(response);
                    return;
                }
                if (pull.equals("full")) {
                    FirstLoad();
                }
                if (pull.equals("half")) {
                    state = "ready";
                }
            }
        });
        box.startAnimation(anim);
    }

    public void Log(String s) {
        Log.i("log", s);
    }

    /**
     * Reports true only when the scroll offset is exactly 0.
     */
    public boolean ScrollTop() {
        int scrollY = this.getScrollY();
        Log("scrollY:" + scrollY);
        if (scrollY == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }


}
