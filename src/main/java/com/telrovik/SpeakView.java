/*
 * Shows a full-screen recording overlay on the Activity's window: show inflates voice_view over
 * the content and vibrates briefly, showVolume picks one of 14 mic drawables by loudness, and
 * close removes the overlay. The context must be an Activity, since the constructor casts it.
 */
package com.telrovik;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.MyToast;
import tools.User;

public class SpeakView {

	View view;
	TextView text, c_second;
	ImageView mic;
	RelativeLayout box;
	int second3;
	boolean show = false;
	int max = 20;

	public SpeakView(Context c) {
		context = c;
		activity = (Activity) c;
	}

	User user;
	Activity activity;

	public void Vibrate() {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50);
	}

	// 显示录音界面
	public void show() {
		show = true;
		second3 = 0;
		view = LayoutInflater.from(context).inflate(R.layout.voice_view, null,
				false);
		activity.getWindow().addContentView(view,
				new ViewGroup.LayoutParams(-1, -1));
		box = (RelativeLayout) view.findViewById(R.id.box);
		text = (TextView) view.findViewById(R.id.text);
		mic = (ImageView) view.findViewById(R.id.mic);
		c_second = (TextView) view.findViewById(R.id.second);
		Vibrate();
	}

	// 按音量选择 record_01 ~ record_14 图片
	public void showVolume(int volume) {
		try {
			if (volume > max)
				max = volume;
			// The scale follows the loudest value seen so far, starting at 20: with max 70 the
			// step is 70 / 14 = 5, so volume 30 gives 7 and picks record_07, while 70 gives 15,
			// capped to 14.
			float timebase = (float) max / (70 / 5);
			int value = (int) ((float) volume / timebase) + 1;
			if (value > 14)
				value = 14;
			String s = "";
			if (value < 10)
				s = "0" + value;
			else
				s += value;
			// The drawable is looked up by name in the app's own package on every call.
			String mPackageName = context.getApplicationInfo().packageName;
			int mImageRes = context.getResources().getIdentifier("record_" + s,
					"drawable", mPackageName);
			mic.setImageResource(mImageRes);
		} catch (Exception e) {
			MyToast.show(context, e.toString());
		}
	}

	// 关闭录音界面
	public void close() {
		// The show flag turns repeated close calls into no-ops.
		if (!show)
			return;
		show = false;
		try {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
			view = null;
		} catch (Exception e) {
			MyToast.show(context, e.toString());
		}
	}

	Context context;

	public int dip2px(float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

}
