package com.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	static final float MAX_SCALE = 4f;

	boolean zoomEnabled;
	float scale = 1f;
	Matrix matrix = new Matrix();
	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (scale > 1f) {
					reset();
				} else {
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1f) {
					matrix.postTranslate(-dx, -dy);
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	public void enable() {
		zoomEnabled = true;
	}

	/**
	 * Zooming starts from the picture as it is shown (for example FIT_CENTER) and then keeps its
	 * own matrix. Scale stays between the shown size and MAX_SCALE times it.
	 */
	void zoomBy(float factor, float x, float y) {
		if (getDrawable() == null) {
			return;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			matrix.set(getImageMatrix());
			scale = 1f;
			super.setScaleType(ScaleType.MATRIX);
		}
		float target = scale * factor;
		if (target < 1f) target = 1f;
		if (target > MAX_SCALE) target = MAX_SCALE;
		factor = target / scale;
		scale = target;
		matrix.postScale(factor, factor, x, y);
		setImageMatrix(matrix);
	}

	void reset() {
		scale = 1f;
		matrix.reset();
		super.setScaleType(fitType != null ? fitType : ScaleType.FIT_CENTER);
	}

	// No initializer: a scale type set from XML during the super constructor must stay.
	ScaleType fitType;

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != ScaleType.MATRIX) {
			fitType = scaleType;
		}
		super.setScaleType(scaleType);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new picture (for example the large one after the small one) starts unzoomed.
		if (scaleDetector != null && (scale > 1f || getScaleType() == ScaleType.MATRIX && !matrix.isIdentity())) {
			reset();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!zoomEnabled) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// A zoomed picture keeps the finger, so a pager around it does not turn the page.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
		}
		return true;
	}
}
