package com.elmetec;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class FacePager extends ViewPager {
	public FacePager(Context context) {
		super(context);
	}

	public FacePager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
