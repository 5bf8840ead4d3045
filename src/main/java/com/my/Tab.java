/*
 * A horizontal tab strip. The tab names are a comma-separated list taken from the
 * android:contentDescription attribute, or from setNames. One item view is inflated per name into
 * the content row, and an underline view slides beneath the current tab. A click recolours the
 * tabs, moves an attached ViewPager and animates the line, and it blocks Move for 500 ms
 * meanwhile. Move places the line part of the way between one tab and the next. Each item's view
 * id is its index, and the click handler reads that id back as the position.
 */
package com.my;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvinor.qingsu.R;

public class Tab extends RelativeLayout {
    public Context context;
    public View line;
    public LinearLayout content;
    LayoutInflater layoutInflater;
    String des = "";
    int layoutId = 0;
    int itemId = 0;


    public Tab(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Reads the names before calling init, because init inflates the strip and builds the items
     * from des straight away.
     */
    public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        des = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
        init(R.layout.tab, R.layout.tab_item);
    }

    public Tab(Context context, AttributeSet attrs, int mylayoutId, int myitemId) {
        super(context, attrs);
        this.context = context;
        layoutId = mylayoutId;
        itemId = myitemId;
        des = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
        init(layoutId, itemId);
    }

    /**
     * The inflated layout must contain views with the ids line and content; both are looked up
     * before the items are built.
     */
    public void init(int mylayoutId, int myitemId) {
        layoutId = mylayoutId;
        itemId = myitemId;
        LayoutInflater.from(context).inflate(layoutId, this, true);
        line = this.findViewById(R.id.line);
        content = (LinearLayout) this.findViewById(R.id.content);
        initView();
    }

    /**
     * Only stores the index. The highlighted tab and the line's start position change on the next
     * initView, for example through setNames.
     */
    public void setFirst(int F) {
        first = F;
    }

    /**
     * Clears and rebuilds every item from des. Tab first is highlighted directly, without touching
     * cur; cur is set to first later, when the layout listener calls setPosFast.
     */
    public void initView() {
        content.removeAllViews();
        layoutInflater = LayoutInflater.from(context);
        String[] names = des.split(",");
        for (int i = 0; i < names.length; i++) {
            // Inflated without a parent. After addView, getLayoutParams therefore returns the
            // LinearLayout params that content generated, which is what makes the cast below work.
            View item = layoutInflater.inflate(itemId, null, false);
            final TextView text = (TextView) item.findViewById(R.id.tab_text);
            text.setText(names[i]);
            if (i == first) {
                setCurStyle(text);
            }
            item.setContentDescription(names[i]);
            item.setOnClickListener(listener);
            item.setId(i);
            content.addView(item);
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) item.getLayoutParams();
            layout.leftMargin = dip2px(0);
            layout.rightMargin = dip2px(0);
        }
        // Item positions and widths exist only after layout. The line is placed once at that point
        // with no animation, and the listener removes itself so that later layouts don't snap the
        // line back.
        line.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setPosFast(first);
                line.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    public void setNames(String names) {
        des = names;
        initView();
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = v.getId();
            setCurStyle(position);
            if (viewPager != null) {
                viewPager.setCurrentItem(position, true);
            }
            // The 500 ms lock outlasts the 200 ms slide, so Move calls during that time cannot
            // redirect the line while it animates.
            lock = true;
            new_x = getViewX(position);
            LineX((int) new_x, 200);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lock = false;
                }
            }, 500);
        }
    };

    /**
     * Field initialisers run before any constructor body, so these colours, first, old_x and lock
     * already hold their values when init builds the tabs.
     */
    int color = getResources().getColor(R.color.tab_color);
    int colorCur = getResources().getColor(R.color.tab_color_cur);
    public int first = 0;

    /**
     * old_x is where the line's last animation ended. Each LineX starts from it, so successive
     * moves continue from the same spot instead of jumping.
     */
    float old_x = 0, new_x = 0;

    /**
     * Animates only the line's drawn offset from old_x to n pixels over Duration ms, and keeps
     * that offset with fillAfter. The view's real position never changes.
     */
    public void LineX(int n, long Duration) {
        float toXDelta = n;
        TranslateAnimation anim = new TranslateAnimation(old_x, toXDelta, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(Duration);
        anim.setFillAfter(true);
        line.startAnimation(anim);
        old_x = toXDelta;
    }

    public int cur = 0;

    /**
     * Restores the normal look on tab cur, then marks tab num. Both indexes must be existing
     * children of content.
     */
    public void setCurStyle(int num) {
        TextView a = (TextView) content.getChildAt(cur).findViewById(R.id.tab_text);
        a.setTextColor(color);
        a.getPaint().setFakeBoldText(false);
        cur = num;
        TextView b = (TextView) content.getChildAt(cur).findViewById(R.id.tab_text);
        b.setTextColor(colorCur);
        b.getPaint().setFakeBoldText(true);
    }

    public void setCurStyle(TextView text) {
        text.setTextColor(getResources().getColor(R.color.tab_color_cur));
        text.getPaint().setFakeBoldText(true);
    }

    ViewPager viewPager;

    public void setViewPager(ViewPager vp) {
        viewPager = vp;
    }

    public void setText(int cur, String str) {
        TextView a = (TextView) content.getChildAt(cur).findViewById(R.id.tab_text);
        a.setText(str);
    }

    public void setNum(int cur, String str) {
        TextView num = (TextView) content.getChildAt(cur).findViewById(R.id.tab_num);
        if (!str.equals("0")) {
            num.setText(str);
            num.setVisibility(VISIBLE);
        } else {
            num.setVisibility(INVISIBLE);
        }
    }

    public float getViewX(int n) {
        View v = content.getChildAt(n);
        new_x = v.getX() + v.getMeasuredWidth() / 2f - line.getMeasuredWidth() / 2f;
        return new_x;
    }

    boolean lock = false;

    /**
     * Interpolates by positionOffset: an offset of 0.5 between x 30 and x 130 puts the line at 80.
     * getViewX(position + 1) runs even when the offset is 0, so a tab must exist at position + 1.
     */
    public void Move(int position, float positionOffset) {
        if (lock) {
            return;
        }
        float x_a = getViewX(position);
        float x_b = getViewX(position + 1);
        new_x = x_a + ((x_b - x_a) * positionOffset);
        // A 1 ms animation makes the line follow the scroll almost immediately.
        LineX((int) new_x, 1);
    }

    /**
     * Converts dp to pixels using the screen density, rounded to the nearest pixel: 2 dp at
     * density 3 gives 6.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Uses the laid-out widths, so the tabs must already be laid out. Sets cur without restyling
     * the tab text.
     */
    public void setPosSmooth(int n) {
        cur = n;
        final View v = content.getChildAt(n);
        new_x = v.getX() + v.getWidth() / 2f - line.getWidth() / 2f;
        LineX((int) new_x, 1);
    }

    public void setPosFast(int n) {
        cur = n;
        final View v = content.getChildAt(n);
        new_x = v.getX() + v.getWidth() / 2f - line.getWidth() / 2f;
        LineX((int) new_x, 0);
    }
}
