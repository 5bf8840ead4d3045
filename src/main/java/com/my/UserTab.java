/*
 * Builds a row of equal-width tabs from a comma-separated list of names and slides an indicator
 * view under the selected tab. Tab clicks, ViewPager scrolling through Move, and setPos/setPosAnim
 * all compute a target with getViewX and animate the indicator with LineX. LineX keeps old_x, so
 * each animation starts where the previous one ended. The cur field tracks which tab is
 * highlighted for setCurColor. A click sets lock for half a second so that scroll callbacks to
 * Move do not fight the click animation.
 */
package com.my;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvinor.qingsu.R;

public class UserTab extends RelativeLayout {
    public LinearLayout content;
    /**
     * Tab count that setLineWidth divides by; it stays 2 unless the two-argument constructor
     * counts the names.
     */
    int num = 2;
    public View line;
    LayoutInflater layoutInflater;
    public Context context;
    /**
     * old_x is the translation the indicator was last animated to, and the next animation starts
     * there; new_x holds the latest target and is overwritten by getViewX, Move and setPos.
     */
    float old_x = 0, new_x = 0;
    public int cur = 0;
    ViewPager viewPager;
    public Listener listener2;
    /**
     * Set while a click animation runs; Move returns early while it is true.
     */
    boolean lock = false;

    public interface Listener {
        public void Act(int id);
    }

    public UserTab(Context context) {
        super(context);
        this.context = context;
    }

    public UserTab(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        // The names come from the android:contentDescription attribute, so "A,B,C" gives three
        // tabs with ids 0, 1 and 2.
        LayoutInflater.from(context).inflate(R.layout.user_tab, this, true);

        line = findViewById(R.id.line);
        content = (LinearLayout) findViewById(R.id.content);
        layoutInflater = LayoutInflater.from(context);
        String name = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
        String names[] = name.split(",");
        num = names.length;
        // Clears content so that child index equals tab index; getChildAt lookups throughout the
        // class rely on this.
        content.removeAllViews();
        for (int i = 0; i < names.length; i++) {
            View v = layoutInflater.inflate(R.layout.user_tab_item, null, false);

            TextView tv = (TextView) v.findViewById(R.id.tab_text);
            tv.setText(names[i]);
            v.setContentDescription(names[i]);
            v.setOnClickListener(listener);
            // The view id is the tab index, and onClick reads it back as the position to select.
            v.setId(i);
            // Weight 1 with MATCH_PARENT gives each tab an equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
            v.setLayoutParams(params);
            content.addView(v);

        }
        ViewTreeObserver vto2 = line.getViewTreeObserver();
        // Positions are read only after layout, because getX and getWidth are still zero before
        // it; the listener removes itself so the initial placement runs once.
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int line_height = line.getHeight();
                setPos(0);
                ViewTreeObserver obs = line.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });


    }

    public void setListener(Listener listener2) {
        this.listener2 = listener2;
    }

    /**
     * Sizes the indicator to one tab's share of the display width, for example 1080 px over 3 tabs
     * gives 360 px.
     */
    public void setLineWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();

        params.width = width / num;
        line.setLayoutParams(params);
    }

    /**
     * Rebuilds the tabs from the tab_item layout without weight params; num is left unchanged.
     */
    public void setNames(String name) {
        String names[] = name.split(",");
        content.removeAllViews();
        for (int i = 0; i < names.length; i++) {
            View v = layoutInflater.inflate(R.layout.tab_item, null, false);

            TextView tv = (TextView) v.findViewById(R.id.tab_text);
            tv.setText(names[i]);
            v.setContentDescription(names[i]);
            v.setOnClickListener(listener);
            v.setId(i);
            content.addView(v);
        }
    }

    /**
     * Order matters: the pager is moved first, lock is raised before animating, and only then are
     * the callback and colours updated.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (viewPager != null) {
                viewPager.setCurrentItem(id, true);
            }
            lock = true;
            new_x = getViewX(id);
            LineX((int) new_x, 200);
            if (listener2 != null) listener2.Act(id);
            setCurColor(id);
            // The 500 ms delay outlasts the 200 ms slide, so scroll events caused by
            // setCurrentItem are ignored until it finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lock = false;
                }
            }, 500);
        }
    };

    /**
     * Moves the indicator by layout margin, separately from LineX's translation; the two offsets
     * add together.
     */
    public void LineMove(int x) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();
        params.leftMargin = x;
        line.setLayoutParams(params);
    }

    /**
     * Animates a translation from old_x to x. fillAfter keeps it drawn at the end, and the view's
     * layout position does not change. A duration of 1 ms acts as an instant jump.
     */
    public void LineX(int x, long time) {
        float to = x;
        TranslateAnimation toAnimation = new TranslateAnimation(old_x, to, 0, 0);
        toAnimation.setInterpolator(new DecelerateInterpolator());
        toAnimation.setDuration(time);
        toAnimation.setFillAfter(true);
        line.startAnimation(toAnimation);
        old_x = to;
    }

    /**
     * Restores the previously current tab to the dark colour before marking the new one black.
     */
    public void setCurColor(int cur) {
        setColor(this.cur, R.color.dark);
        this.cur = cur;
        setColor(cur, R.color.black);
        this.cur = cur;
    }

    public void setColor(int index, int color) {
        View v = content.getChildAt(index);
        TextView t = (TextView) v.findViewById(R.id.tab_text);

        t.setTextColor(getResources().getColor(color));
    }

    public void setText(int index, String s) {
        View v = content.getChildAt(index);
        TextView t = (TextView) v.findViewById(R.id.tab_text);

        t.setText(s);
    }

    public void setNum(int index, String s) {
        View v = content.getChildAt(index);
        TextView t = (TextView) v.findViewById(R.id.tab_num);
        t.setVisibility(View.VISIBLE);
        t.setText(s);
    }

    /**
     * Centres the indicator under the tab: for x=360, tab width 360 and line width 120 this gives
     * 360+180−60=480. When the badge is visible the target shifts right by half of the badge width
     * plus 3dp; a 40 px badge at density 3 gives (40+9)/2=24, so 504.
     */
    public float getViewX(int cur) {
        View v = content.getChildAt(cur);
        TextView t = (TextView) v.findViewById(R.id.tab_num);
        new_x = v.getX() + v.getMeasuredWidth() / 2.0f - line.getMeasuredWidth() / 2.0f;
        int width = t.getMeasuredWidth() + dip2px(3);
        if (t.getVisibility() == View.VISIBLE) {
            new_x += width / 2;
        }
        return new_x;
    }

    /**
     * Interpolates between tab position and the next tab by the pager offset (0..1); with targets
     * 120 and 480 and offset 0.5 the result is 300.
     */
    public void Move(int position, float offset) {
        if (lock) return;
        float x = getViewX(position);
        new_x = x + (getViewX(position + 1) - x) * offset;
        LineX((int) new_x, 1);
    }

    /**
     * Converts dp to pixels rounded to nearest, for example 3dp at density 2.75 gives
     * (int)(8.25+0.5)=8.
     */
    public int dip2px(float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Uses laid-out widths rather than measured ones and ignores the badge; the highlight is set
     * through setCurColor(0).
     */
    public void setPos(int cur) {
        this.cur = cur;
        View v = content.getChildAt(cur);
        new_x = v.getX() + v.getWidth() / 2.0f - line.getWidth() / 2.0f;
        LineX((int) new_x, 1);
        setCurColor(0);
    }

    /**
     * Animated counterpart of setPos, using getViewX so the badge offset is included.
     */
    public void setPosAnim(int cur) {
        new_x = getViewX(cur);
        LineX((int) new_x, 200);
        setCurColor(cur);
    }

    public void setViewPager(ViewPager v) {
        this.viewPager = v;
    }
}
