/*
 * Toggleable tag-style text view: each click flips a checked flag. The flag adds state_checked to
 * the drawable state so a state-list background can react, and switches the text colour between
 * white when checked and grey when not.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalvinor.qingsu.R;

public class Label extends AppCompatTextView implements View.OnClickListener {

	Context context;
	boolean mChecked = false;

	/**
	 * Labels created in code get fixed padding, 13sp text, a grey colour and the label background;
	 * the XML constructor leaves these to attributes.
	 */
	public Label(Context context) {
		super(context);
		this.context = context;
		this.setClickable(true);
		this.setPadding(dip2px(6), dip2px(3), dip2px(6), dip2px(3));
		this.setOnClickListener(this);
		this.setTextSize(13);
		this.setTextColor(context.getResources().getColor(R.color.grey));
		this.setBackgroundResource(R.drawable.label);
	}

	public void setColor(int color) {
		this.setTextColor(color);
	}

	public Label(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setClickable(true);
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (this.isChecked()) {
			this.setChecked(false);
		} else {
			this.setChecked(true);
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so the checked state can be merged without overflowing the
		// array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		// Returning early when nothing changes skips needless drawable refreshes and colour
		// resets.
		if (mChecked == checked) {
			return;
		}
		mChecked = checked;
		refreshDrawableState();
		if (checked) {
			this.setTextColor(getResources().getColor(R.color.white));
		} else {
			this.setTextColor(getResources().getColor(R.color.grey));
		}
	}

	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
