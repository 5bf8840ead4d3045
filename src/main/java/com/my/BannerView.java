/*
 * Draws a fixed test pattern: a black background and, in red, a square, a label, a 45-degree pie
 * slice, a diagonal line and a circle. All of them sit at hard-coded pixel positions whatever the
 * view's size.
 */
package com.my;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {
    public BannerView(Context ctx, AttributeSet a){
        super(ctx, a);
    }
    @Override
    protected void onDraw(Canvas c){
        super.onDraw(c);
        c.drawColor(Color.BLACK);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(10, 10, 110, 110, p);
        c.drawText("这是字符串", 10, 130, p);
        c.drawArc(new RectF(10, 130, 110, 230), 0, 45, true, p);
        c.drawLine(150, 10, 250, 110, p);
        c.drawOval(new RectF(150, 130, 250, 230), p);
    }
}
