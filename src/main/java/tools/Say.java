package tools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

/**
 * A short message over the activity, apart from com.my.Pop's overlay (callers close Pop right
 * after showing one, and close both on pause): loading stays until close(), info and ok close
 * themselves after 2 s.
 */
public class Say {

	static View view;

	public static void show(Context context, String type, String text) {
		close();
		final View v = view = LayoutInflater.from(context).inflate(R.layout.pop, null, false);
		((Activity) context).getWindow().addContentView(v,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((TextView) v.findViewById(R.id.c_text)).setText(text);
		ImageView icon = (ImageView) v.findViewById(R.id.c_icon);
		if (type.equals("loading")) {
			icon.setImageResource(R.drawable.pop_loading2);
			icon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.round_loading));
			return;
		}
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (view == v) close();
			}
		}, 2000);
	}

	public static void close() {
		if (view != null) {
			((ViewGroup) view.getParent()).removeView(view);
			view = null;
		}
	}
}
