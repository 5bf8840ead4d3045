/*
 * Keeps one shared loading dialog: getInstance creates it on first use and returns that same
 * object until the static close dismisses it (if showing) and clears it. After that, the next
 * getInstance builds a new one with the context it is given. onCreate starts the image's frame
 * animation.
 */
package com.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.jalvinor.qingsu.R;

public class LoadDialog extends SafeDialog {

	private static LoadDialog instance;
	Context context;
	ImageView img;

	public LoadDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
	}

	/**
	 * The context argument is only used when no instance exists; later calls get the dialog tied
	 * to the first context.
	 */
	public static LoadDialog getInstance(Context context) {
		if (instance == null) {
			instance = new LoadDialog(context);
		}
		return instance;
	}

	public static void close() {
		try {
			if (instance != null) {
				if (instance.isShowing())
					instance.dismiss();
				instance = null;
			}
		} catch (Exception e) {    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_load);

		img=(ImageView)findViewById(R.id.img);
		// The start is delayed by 100 ms after onCreate, and the image's drawable must be an
		// AnimationDrawable for the cast to succeed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				AnimationDrawable rocketAnimation = (AnimationDrawable) img.getDrawable();
				rocketAnimation.start();
			}
		}, 100);
	}
}
