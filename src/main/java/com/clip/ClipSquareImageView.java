package com.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ClipSquareImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
	private int weightW = 1;
	private int weightH = 1;
	private final RectF frame = new RectF();
	private final Matrix matrix = new Matrix();
	private final Paint maskPaint = new Paint();
	private final Paint borderPaint = new Paint();
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public ClipSquareImageView(Context context) {
		this(context, null);
	}

	public ClipSquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		maskPaint.setColor(Color.argb(150, 0, 0, 0));
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		scaleDetector = new ScaleGestureDetector(context, this);
	}

	public void setBorderWeight(int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		weightW = w;
		weightH = h;
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * The frame is the largest rectangle of the ratio that fits with a margin; the image is scaled
	 * to cover it and centred on it.
	 */
	private void fit() {
		if (matrix == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float margin = 20 * getResources().getDisplayMetrics().density;
		float availW = getWidth() - 2 * margin;
		float availH = getHeight() - 2 * margin;
		float fw = availW;
		float fh = availW * weightH / weightW;
		if (fh > availH) {
			fh = availH;
			fw = availH * weightW / weightH;
		}
		float left = (getWidth() - fw) / 2;
		float top = (getHeight() - fh) / 2;
		frame.set(left, top, left + fw, top + fh);
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			float scale = Math.max(fw / dw, fh / dh);
			matrix.setScale(scale, scale);
			matrix.postTranslate(frame.centerX() - dw * scale / 2, frame.centerY() - dh * scale / 2);
			setImageMatrix(matrix);
		}
		invalidate();
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * Moves the image back so that no edge of the frame shows past it.
	 */
	private void keepCovered() {
		RectF rect = imageRect();
		float dx = 0, dy = 0;
		if (rect.left > frame.left) dx = frame.left - rect.left;
		if (rect.right < frame.right) dx = frame.right - rect.right;
		if (rect.top > frame.top) dy = frame.top - rect.top;
		if (rect.bottom < frame.bottom) dy = frame.bottom - rect.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepCovered();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float factor = detector.getScaleFactor();
		RectF rect = imageRect();
		float minFactor = Math.max(frame.width() / rect.width(), frame.height() / rect.height());
		if (factor < minFactor) {
			factor = minFactor;
		}
		matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		keepCovered();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
		canvas.drawRect(frame, borderPaint);
	}

	/**
	 * The bitmap pixels under the frame, or null when no bitmap is shown.
	 */
	public Bitmap clip() {
		Drawable d = getDrawable();
		if (!(d instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap src = ((BitmapDrawable) d).getBitmap();
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		RectF rect = new RectF(frame);
		inverse.mapRect(rect);
		// Drawable units differ from pixels when the bitmap's density is not the screen's.
		float sx = (float) src.getWidth() / d.getIntrinsicWidth();
		float sy = (float) src.getHeight() / d.getIntrinsicHeight();
		rect.set(rect.left * sx, rect.top * sy, rect.right * sx, rect.bottom * sy);
		int x = Math.max(0, Math.round(rect.left));
		int y = Math.max(0, Math.round(rect.top));
		int w = Math.min(src.getWidth() - x, Math.round(rect.width()));
		int h = Math.min(src.getHeight() - y, Math.round(rect.height()));
		if (w <= 0 || h <= 0) {
			return null;
		}
		return Bitmap.createBitmap(src, x, y, w, h);
	}
}
