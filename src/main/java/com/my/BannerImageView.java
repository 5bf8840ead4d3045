/*
 * Shows an image clipped to a rounded rectangle, with optional dark overlays. draw() first paints
 * an opaque white rounded rectangle into an offscreen layer. It then draws the image in a second
 * layer whose SRC_IN paint keeps pixels only where that rectangle is, so the corners come out
 * transparent. onLayout keeps roundRect equal to the view bounds. The constructor sets the radius
 * in dp, while setRectAdius sets it in pixels.
 */
package com.my;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView
 */

public class BannerImageView extends AppCompatImageView{
    //--------------------------------------------------
    //  字段定义区域
    //--------------------------------------------------

    public String url;

    /**
     * 圆角矩形
     */
    private final RectF roundRect = new RectF();
    /**
     * 半径
     */
    private float rect_adius = 4;

    /**
     * 圆角矩形Paint
     */
    private final Paint maskPaint = new Paint();
    /**
     * zonePaint paints the mask shape. With SRC_IN only its alpha matters, so the white color
     * never shows.
     */
    private final Paint zonePaint = new Paint();

    //--------------------------------------------------
    //  构造方法区域
    //--------------------------------------------------

    //必须要有次构造方法
    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }
    public BannerImageView(Context context, int _pos) {
        super(context);
        // The radius is stored before init, so init converts it from dp to pixels. It is separate
        // from the pos field used for the overlay.
        rect_adius = _pos;
        init();
    }
    public BannerImageView(Context context) {
        super(context);

        init();
    }

    public void setUrl(String _url){
        this.url = _url;
    }
    public String getUrl(){
        return this.url;
    }

    //--------------------------------------------------
    //  方法区域
    //--------------------------------------------------

    /**
     * 初始化方法
     */
    private void init() {
        //抗锯齿
        maskPaint.setAntiAlias(true);
        //点阵图
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        //取消锯齿，相当于maskPaint.setAntiAlias(true);
        zonePaint.setAntiAlias(true);
        //填充颜色
        zonePaint.setColor(0xFFFFFFFF);

        float density =  this.getResources().getDisplayMetrics().density;
        // Example: the default 4 at density 3 becomes 12 px.
        rect_adius = rect_adius * density;        //让可以用dp单位
    }

    /**
     * 半径
     *
     * @param adius
     */
    public void setRectAdius(float adius) {
        // Unlike the constructors, this value is used as pixels, with no density scaling.
        this.rect_adius = adius;

        //重绘
        invalidate();
    }

    /**
     * 测量方法
     * 控件被测量时候
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));

        int layoutWidth = getMeasuredWidth();
        int layoutHeight = getMeasuredHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 当父容器测量完该控件和给该控件布局之后
     * 调用，是onMeasure方法之后
     *
     * @param changed
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        // roundRect bounds both saved layers and the mask shape; before the first layout it is
        // empty.
        roundRect.set(0, 0, width, height);
    }

    /**
     * 画方法
     * 都是先画的后画的把先画的挡住
     *
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        //先画圆角矩形
        canvas.saveLayer(roundRect, zonePaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(roundRect, rect_adius, rect_adius, zonePaint);

        //画图片
        canvas.saveLayer(roundRect, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);

        //点击时候变色
        if (isPressed()) {
            //调节透明度参数
            int mask = 0x33000000;
            // 0x33 alpha is about 20% black; the overlay is drawn inside the masked layer, so it
            // is clipped to the rounded shape too.
            canvas.drawColor(mask);
        }
        if(pos > 0){
            // Any pos above zero darkens the image with about 60% black; pos is set through
            // setText.
            int mask = 0x99000000;
            canvas.drawColor(mask);
        }
        // The first restore merges the image layer into the mask layer through SRC_IN; the second
        // draws the clipped result onto the canvas.
        canvas.restore();
        canvas.restore();
    }

    public int pos = 0;

    public void setText(int _pos){
        this.pos = _pos;
        invalidate();
    }


    /**
     * 设置点击或离开状态
     *
     * @param pressed 是否点击
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // The redraw makes the press overlay appear and disappear as the pressed state changes.
        super.dispatchSetPressed(pressed);
        //点击后重绘
        invalidate();
    }
}
