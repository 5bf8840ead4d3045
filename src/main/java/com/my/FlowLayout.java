package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalvinor.qingsu.R;

/**
 * Lays its children out left to right and wraps to a new row when the next one does not fit.
 * Cert and topic strings are comma lists of "name(type)" items.
 */
public class FlowLayout extends ViewGroup {
    public Context context;
    int space;

    public FlowLayout(Context context) {
        super(context);
        init(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        this.context = context;
        space = dip2px(4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int max = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // 放不下就换行
            if (x > 0 && x + w > max) {
                y += rowHeight + space;
                x = 0;
                rowHeight = 0;
            }
            x += w + space;
            rowHeight = Math.max(rowHeight, h);
            width = Math.max(width, x - space);
        }
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        width += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int max = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > max) {
                y += rowHeight + space;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + space;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    /**
     * One CertView per item; the "(type)" picks its colours and icon, as in CertAdapter.
     */
    public void addCert(String cert) {
        if (cert.equals("")) return;
        String[] items = cert.split(",");
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals("")) continue;
            CertView view = new CertView(context);
            view.setData(getText(items[i]), getType(items[i]));
            addView(view);
        }
    }

    /**
     * A thin upright line between the certs and the tags.
     */
    public void addLine() {
        View line = new View(context);
        line.setBackgroundColor(context.getResources().getColor(R.color.grey));
        addView(line, new LayoutParams(dip2px(1), dip2px(14)));
    }

    /**
     * One Tag per item; Tag strips the "(type)" itself.
     */
    public void addTags(String tags) {
        if (tags.equals("")) return;
        String[] items = tags.split(",");
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals("")) continue;
            addView(new Tag(context, items[i]));
        }
    }

    String getText(String item) {
        return item.replaceAll("\\([a-zA-Z]+\\)", "");
    }

    String getType(String item) {
        int start = item.indexOf("(");
        int end = item.indexOf(")", start + 1);
        if (start == -1 || end == -1) return "";
        return item.substring(start + 1, end);
    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
