/*
 * Full-screen loading overlay added on top of the current activity's content, tracked in one
 * static view. show removes any previous overlay first, and tapping the animated image or calling
 * close removes it.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvinor.qingsu.R;

public class Load {

	static View view;

	public static void show(Context context) {
		Load.close();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		((Activity) context).getWindow().addContentView(view = layoutInflater.inflate(R.layout.load, null, false),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final ImageView img = (ImageView) view.findViewById(R.id.img);
		view.findViewById(R.id.root);
		img.setClickable(true);
		img.setOnClickListener(click);
		// The frame animation starts 100 ms later rather than at once, posted to a handler on the
		// calling thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
				anim.start();
			}
		}, 100);
	}

	/**
	 * Any exception, such as a view with no parent, is swallowed, leaving the tracked view as it
	 * was.
	 */
	public static void close() {
		try {
			if (view != null) {
				((ViewGroup) view.getParent()).removeView(view);
				view = null;
			}
		} catch (Exception e) {
		}
	}

	static View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.img) {
				Load.close();
			}
		}
	};

}
