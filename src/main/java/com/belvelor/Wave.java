/*
 * Draws a voice-level meter of twenty thin bars arranged as ten mirrored pairs that grow taller
 * outward from the centre. A text label can replace the bars. setNum() lights the pairs from the
 * centre outward, up to a level scaled against max, and setText() hides the bars to show a
 * message. init() stores the start button and EditText used by the subclass. A tap calls close(),
 * and dip2px and Vibrate handle sizing and touch feedback.
 */
package com.belvelor;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class Wave extends RelativeLayout {

	LinearLayout waves;
	View stop;
	public Context context;
	TextView text;

	public Wave(Context context) {
		super(context);
		this.context = context;
	}

	public Wave(Context c, AttributeSet attrs) {
		super(c, attrs);
		this.context = c;

		int width = dip2px(3);
		int height = dip2px(16);

		LayoutInflater mInflater = LayoutInflater.from(c);
		mInflater.inflate(R.layout.wave, this, true);// 要在加载布局的时候就传入true

		// 绑定布局
		waves = (LinearLayout) findViewById(R.id.waves);
		stop = findViewById(R.id.stop);

		// addView gives each bar default LinearLayout params, which are then resized in place to 3
		// by 16 dp with 1 dp side margins.
		for (int i = 0; i <= 19; i++) {
			View view = new View(c);

			view.setBackgroundResource(R.drawable.wave_line);

			waves.addView(view);

			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();

			p.width = width;
			p.height = height;

			p.leftMargin = dip2px(1);
			p.rightMargin = dip2px(1);
		}

		// Pairs the children outward from the centre: i=0 takes children 9 and 10 at 6 dp, and i=9
		// takes children 0 and 19 at 15 dp, replacing the 16 dp heights set above.
		for (int i = 0; i <= 9; i++) {
			int num = 6 + i * 1;

			left[i] = waves.getChildAt(9 - i);
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) left[i].getLayoutParams();
			p.height = dip2px(num);

			right[i] = waves.getChildAt(i + 10);
			p = (LinearLayout.LayoutParams) right[i].getLayoutParams();
			p.height = dip2px(num);
		}

		this.setOnClickListener(clickListener);

		text = (TextView) this.findViewById(R.id.text);
	}

	public EditText c_content;
	public View start_button;

	/**
	 * Must run before the subclass starts listening, since start_button and c_content are set only
	 * here.
	 */
	public void init(View recorder, EditText c_content) {
		this.c_content = c_content;
		this.start_button = recorder;

		setMax(10);

		setText("");
	}

	int level = 10;
	View[] left = new View[level];
	View[] right = new View[level];
	/**
	 * Sends taps to close(), so a subclass that overrides close() decides what a tap does.
	 */
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			close();
		}
	};

	public void close() {
		Vibrate();
	}

	public void setText(String content) {
		waves.setVisibility(View.INVISIBLE);
		text.setVisibility(View.VISIBLE);
		text.setText(content);
	}

	public void log(String str) {
		Log.e("--", "wave:" + str);
	}

	public void setMax(int max) {
		this.max = max;
	}

	int max = 10;
	long old = 0;

	public void setNum(int num) {
		// Logs the time in milliseconds since the previous reading.
		Log.e("--", "test:" + (System.currentTimeMillis() - old));
		old = System.currentTimeMillis();

		waves.setVisibility(View.VISIBLE);
		text.setVisibility(View.GONE);

		// A reading of at least twice max is clamped to max; one above max but below twice max
		// raises max for later calls. With max 10, a reading of 25 becomes 10 and a reading of 15
		// sets max to 15.
		if (num / max >= 2)
			num = max;
		if (num > max)
			max = num;

		float f1 = Float.parseFloat("" + num);

		// max / level is integer division before it becomes a float; with max 10 the step is 1, so
		// a reading of 4 lights pairs 0 to 4, and pair 0 stays lit even at 0.
		float f2 = max / level;

		int flg = (int) (f1 / f2);

		for (int i = 0; i <= 9; i++) {
			if (i <= flg) {
				left[i].setBackgroundResource(R.drawable.wave_line);
				right[i].setBackgroundResource(R.drawable.wave_line);
			} else {
				left[i].setBackgroundResource(R.color.transparent);
				right[i].setBackgroundResource(R.color.transparent);
			}
		}

	}

	/**
	 * The added 0.5 rounds to the nearest pixel; at density 2.0, 3 dp gives (int) 6.5 = 6 px.
	 */
	public int dip2px(float value) {
		float scale = context.getResources().getDisplayMetrics().density;
		int dip = (int) (value * scale + 0.5f);
		return dip;
	}

	/**
	 * Gives a 30 ms vibration; Android needs the VIBRATE permission for this call.
	 */
	public void Vibrate() {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(30);
	}

}
