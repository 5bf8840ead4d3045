/*
 * Clips its image to a rounded rectangle by drawing in two offscreen layers. The first layer gets
 * a white rounded rect, and the second layer holds the normal ImageView drawing, composited with
 * SRC_IN. It darkens the image while pressed or while pos is positive, and carries a url string
 * that it only stores.
 */
package com.ralvatia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MsgImageView extends AppCompatImageView {

    /**
     * Set in onLayout to the full view size, so it must be laid out before the clip shape is
     * right.
     */
    private final RectF roundRect = new RectF();
    /**
     * init scales the start value by screen density, so on a density-3 screen it becomes 4 * 3 =
     * 12 pixels.
     */
    private float rect_adius = 4;

    private final Paint maskPaint = new Paint();
    private final Paint zonePaint = new Paint();

    public String url;

    public MsgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setUrl(String s){
        url = s;
    }
    public String getUrl(){
        return url;
    }

    public MsgImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        maskPaint.setAntiAlias(true);
        // SRC_IN keeps source pixels only where the layer below already has coverage, which cuts
        // the image to the rounded shape.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        zonePaint.setAntiAlias(true);
        zonePaint.setColor(0xFFFFFFFF);
        final float density = getResources().getDisplayMetrics().density;
        rect_adius = rect_adius * density;
    }

    /**
     * Taken as pixels with no density scaling, unlike the default set in init.
     */
    public void setRectAdius(float radius_) {
        rect_adius = radius_;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));

        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //布局完成后回调
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();
        roundRect.set(0, 0, w, h);
    }


    @Override
    public void draw(Canvas canvas) {
        //画出矩形圆角
        canvas.saveLayer(roundRect, zonePaint, Canvas.ALL_SAVE_FLAG);
        // Paints the rounded shape into the first layer, which becomes the destination the masked
        // layer is composited onto.
        canvas.drawRoundRect(roundRect, rect_adius, rect_adius, zonePaint);

        // The inner layer uses maskPaint, so restoring it applies SRC_IN against the rounded rect
        // below.
        canvas.saveLayer(roundRect, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // Both overlays are drawn inside the masked layer, so they are clipped to the corners too;
        // the pos overlay has the higher alpha.
        if (isPressed()) {
            canvas.drawColor(0x33000000);
        }
        if (pos>0) {
            canvas.drawColor(0x99000000);
        }
        // The two restores must match the two saveLayer calls, the masked layer first, then the
        // shape layer.
        canvas.restore();
        canvas.restore();
    }

    public int pos = 0;

    public void setText(int txt) {
        pos = txt;
        invalidate();
    }
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // The pressed overlay is only drawn in draw, so a redraw is needed when the state changes.
        invalidate();
    }
}
