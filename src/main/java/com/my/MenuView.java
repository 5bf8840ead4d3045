/*
 * Builds popup menus as full-screen overlays added to the activity window, each item a row from a
 * comma-separated string wired to the caller's click listener. Callers first set the anchor
 * geometry with setLocation. The show methods then measure every item's text to find the widest
 * and place the menu relative to that anchor. Tapping the backdrop root calls close, which
 * detaches the overlay; view holds only the most recent overlay, so close removes just that one.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvatia.DisplayUtils;
import com.jalvinor.qingsu.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuView {
	View view;
	Activity activity;
	Context context;

	public MenuView(Context context) {
		this.context = context;
		activity = (Activity) context;
	}

	/**
	 * Anchor geometry in pixels, read by the show methods; all are zero until setLocation is
	 * called.
	 */
	public int left, top, view_width, view_height;

	/**
	 * Stores the anchor view's size and position; it must come before any show call.
	 */
	public void setLocation(int width, int height, int left, int top) {
		this.left = left;
		this.top = top;
		this.view_width = width;
		this.view_height = height;
	}

	/**
	 * Drops the menu below the anchor with its right edge aligned to the anchor's right edge.
	 */
	public void showMenu(String str, View.OnClickListener listener_item) {

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		activity.getWindow().addContentView(view = layoutInflater.inflate(R.layout.menu_view, null, false),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
		root.setOnClickListener(listener_root);
		// Items are split on commas with no trimming, so spaces around commas stay in the entries.
		String[] ns = str.split(",");
		dip2px(50);
		int menu_width = 0;
		
		for (int i = 0; i < ns.length; i++) {
			View menu_item = layoutInflater.inflate(R.layout.menu_view_item, null, false);
			TextView menu_text = (TextView) menu_item.findViewById(R.id.menu_text);
			// The visible text has markers stripped, while the content description keeps the full
			// entry.
			menu_text.setText(getText(ns[i]));
			menu_item.setContentDescription(ns[i]);
			menu_item.setOnClickListener(listener_item);
			content.addView(menu_item);
			// Measuring with unspecified specs yields the text's natural width before layout, so
			// menu_width ends as the widest item.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			menu_text.measure(w, h);
			int width = menu_text.getMeasuredWidth();
			if(width>menu_width){
				menu_width = width;
			}
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
		int statusBarHeight=0;
		
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
        	statusBarHeight=getStatusBarHeight();
        }
		// For example, top 200, view_height 100, density 2 and a 48 px status bar give 200 + 100 +
		// 16 - 48 = 268; below Android 11 nothing is subtracted.
		params.topMargin = top + view_height + dip2px(8) - statusBarHeight;
		// With left 600, view_width 100 and menu_width 300 the margin is 400, so the menu ends at
		// 700 like the anchor.
		params.leftMargin = left - menu_width + view_width;
		content.setLayoutParams(params);
	}

	/**
	 * Same placement as showMenu but inside a scroll view, so long lists can scroll.
	 */
	public void showMenuScroll(String str, View.OnClickListener listener_item) {

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		activity.getWindow().addContentView(view = layoutInflater.inflate(R.layout.menu_view_scroll, null, false),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
		ScrollView scroll = (ScrollView) view.findViewById(R.id.scroll);
		root.setOnClickListener(listener_root);
		String[] ns = str.split(",");
		dip2px(50);
		int menu_width = 0;
		for (int i = 0; i < ns.length; i++) {
			View menu_item = layoutInflater.inflate(R.layout.menu_view_item, null, false);
			TextView menu_text = (TextView) menu_item.findViewById(R.id.menu_text);
			menu_text.setText(getText(ns[i]));
			menu_item.setContentDescription(ns[i]);
			menu_item.setOnClickListener(listener_item);
			content.addView(menu_item);
			
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			menu_text.measure(w, h);
			int width = menu_text.getMeasuredWidth();
			if(width>menu_width){
				menu_width = width;
			}
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
		int statusBarHeight=0;
		
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
        	statusBarHeight=getStatusBarHeight();
        }
		params.topMargin = top + view_height + dip2px(8) - statusBarHeight;
		params.leftMargin = left - menu_width + view_width;
		// The scroll view is sized to the widest item plus 100 px, with no density scaling.
		params.width = menu_width+100;
		scroll.setLayoutParams(params);
	}

	/**
	 * Same list but pinned 5dp from the left edge, and the status bar height is not subtracted
	 * from the top margin.
	 */
	public void showMenuLeft(String str, View.OnClickListener listener_item) {

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		activity.getWindow().addContentView(view = layoutInflater.inflate(R.layout.menu_view, null, false),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
		root.setOnClickListener(listener_root);
		String[] ns = str.split(",");
		dip2px(50);
		int menu_width = 0;
		for (int i = 0; i < ns.length; i++) {
			View menu_item = layoutInflater.inflate(R.layout.menu_view_item, null, false);
			TextView menu_text = (TextView) menu_item.findViewById(R.id.menu_text);
			menu_text.setText(getText(ns[i]));
			menu_item.setContentDescription(ns[i]);
			menu_item.setOnClickListener(listener_item);
			content.addView(menu_item);
			
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			menu_text.measure(w, h);
			int width = menu_text.getMeasuredWidth();
			if(width>menu_width){
				menu_width = width;
			}
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
		
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
        	getStatusBarHeight();
        }
		
		params.topMargin = top + view_height + dip2px(8);
		params.leftMargin = dip2px(5);
		content.setLayoutParams(params);
	}
	
	// strips "(type)" markers from a menu entry
	public String getText(String str){
		// For example, a(1b)c becomes ac; only lowercase letters and digits inside parentheses
		// count as a marker.
		String reg = "(\\([0-9a-z]+\\))";
		String word = str.replaceAll(reg, "");
		return word;
	}
	
	// returns the content of the first "(type)" marker, or the whole entry if none
	public String getTopicType(String str){
		// Unlike getText, this match ignores case, so Foo(AB) yields AB, and only the first marker
		// is returned.
		String reg = "(\\([0-9a-z]+\\))";
		Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(str);
		String word;
		if(m.find()){
			word = m.group().replaceAll("\\(|\\)", "");
		}else{
			word = str;
		}
		return word;
	}
	
	/**
	 * Reads the platform status_bar_height dimension by name; returns 0 if the resource cannot be
	 * found.
	 */
	private int getStatusBarHeight() {
	    int result = 0;
	    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = context.getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}

	/**
	 * Centres the menu horizontally on the screen at the anchor's top; items show their raw text,
	 * markers included.
	 */
	public void showListMenu(String str, View.OnClickListener listener_item) {
		int screenWidthPixels = DisplayUtils.getScreenWidthPixels(activity);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		activity.getWindow().addContentView(view = layoutInflater.inflate(R.layout.menu_view, null, false),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
		root.setOnClickListener(listener_root);
		String[] ns = str.split(",");
		dip2px(50);
		int menu_width = 0;
		for (int i = 0; i < ns.length; i++) {
			View menu_item = layoutInflater.inflate(R.layout.menu_view_item, null, false);
			TextView menu_text = (TextView) menu_item.findViewById(R.id.menu_text);
			menu_text.setText(ns[i]);
			menu_item.setContentDescription(ns[i]);
			menu_item.setOnClickListener(listener_item);
			content.addView(menu_item);
			
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			menu_text.measure(w, h);
			int width = menu_text.getMeasuredWidth();
			if(width>menu_width){
				menu_width = width;
			}
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();

		params.topMargin = top;
		// For example, a 1080 px wide screen and menu_width 300 give 540 - 150 = 390.
		params.leftMargin = screenWidthPixels / 2 - menu_width / 2;
		content.setLayoutParams(params);
	}

	/**
	 * Only taps landing on the root backdrop close the menu; item taps go to the caller's
	 * listener.
	 */
	View.OnClickListener listener_root = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			int id = arg0.getId();
			if (id == R.id.root) {
				MenuView.this.close();
			}
		}
	};

	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * view is cleared even when it was never attached, so later visibility checks return false.
	 */
	public void close() {
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view = null;
	}

	/**
	 * Closes the menu when one is visible and reports true, so one call both checks and dismisses.
	 */
	public boolean isShown() {
		boolean b = false;
		if (view != null && view.getVisibility() == View.VISIBLE) {
			this.close();
			b = true;
		}
		return b;
	}

	/**
	 * Checks only, without closing.
	 */
	public boolean isVisible() {
		boolean b = false;
		if (view != null && view.getVisibility() == View.VISIBLE) {
			b = true;
		}
		return b;
	}

}
