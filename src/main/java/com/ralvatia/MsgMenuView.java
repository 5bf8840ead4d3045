/*
 * Shows a row of tappable menu cells as a full-window overlay on the current activity, placed
 * relative to an anchor view. A setView call records the anchor's screen position and size in
 * shared fields. One of the show methods then inflates the overlay, builds one MsgMenu for each
 * "|"-separated entry of the param string, measures the row and sets its margins. show and
 * showLeft read parent, which only the two-argument setView assigns; showBottom hides brother,
 * which only the one-argument setView assigns. Tapping the overlay background, or calling close or
 * isShown, removes the overlay.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvinor.qingsu.R;

public class MsgMenuView {	
	
	/**
	 * parent bounds the menu in show; brother is the anchor recorded by the one-argument setView
	 * and hidden by showBottom.
	 */
	public View parent, brother;
	/**
	 * The inflated overlay; it is null before any show method and after close, and isVisible and
	 * isShown test for that.
	 */
	View view;

	/**
	 * Gap in pixels (8dp) kept between the menu, the anchor and the edges of parent.
	 */
	int space;
	/**
	 * Anchor geometry in screen pixels, filled by setView and read by show, showLeft and
	 * showCorner.
	 */
	public int view_top, view_left, view_width, view_height;
	/**
	 * menu_width is the sum of all cell widths; menu_height is the height of the last cell
	 * measured.
	 */
	int menu_width, menu_height;


	Context context;
	Activity activity;


	public MsgMenuView(Context context) {
		this.context = context;
		// The cast requires the context to be an Activity, because the overlay is added to its
		// window.
		this.activity = (Activity) context;
	}
	
	/**
	 * Clamping bounds used by show. maxX is set only after the menu width has been measured.
	 */
	int minX = 0, maxX = 0;
	int minY = 0, maxY = 0;
	/**
	 * Stores parent's vertical screen extent, inset by space, as minY and maxY. minX is just
	 * space, whatever parent's x position is.
	 */
	public void setView(View parent, View view) {
		this.parent = parent;
		this.space = dip2px(8);
		
		int[] location = new int[2];    
		parent.getLocationOnScreen(location);
		
		minX = space;
		minY = location[1] + space;
		maxY = location[1] + parent.getHeight() - space;
		
		// The same array is reused, so after this call it holds the anchor's coordinates, not
		// parent's.
		view.getLocationOnScreen(location);
		
		view_width = view.getWidth();	
		view_height = view.getHeight();
		
		view_left = location[0];
		view_top = location[1];
		
	}
	/**
	 * Records only the anchor, for showBottom; parent and the clamping bounds keep their earlier
	 * values.
	 */
	public void setView(View view) {
		this.brother = view;
		this.space = dip2px(8);
		
		int[] location = new int[2];      
		view.getLocationOnScreen(location);
		
		view_width = view.getWidth();	
		view_height = view.getHeight();
		
		view_left = location[0];
		view_top = location[1];
		
	}
	
	
	/**
	 * Centres the menu over the anchor, or puts it below the anchor when there is no room above,
	 * and then places the corner. Each entry of param is split on "," and must have at least two
	 * fields; the second becomes the cell's content description.
	 */
	public void show(String param, OnClickListener listener) {
			
		Window window = activity.getWindow();
		LayoutInflater mInflater = LayoutInflater.from(context);
		view = mInflater.inflate(R.layout.msg_menu_view, null, false);
		// MATCH_PARENT makes the overlay cover the whole window, so taps outside the menu land on
		// root.
		window.addContentView(view, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		// 建立菜单
		RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
		String[] a = param.split("\\|");
		int length = a.length;
		menu_width = 0;
		for (int i = 0; i < length; i++) {
			boolean first = false;
			if( i==0 )
				first = true;
			boolean last = false;
			if( i==(length-1) )
				last=true;
			String[] group = a[i].split(",");
			// The last flag is checked before first, so a single entry gets 1, the first of
			// several gets -1 and middle entries get 0.
			MsgMenu cell = new MsgMenu(context, group[0], group[1], last == true ? 1 : (first==true?-1:0));			
			cell.setContentDescription(group[1]);
			cell.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					listener.onClick(v);
				}				
			});
			content.addView(cell);					
			// An UNSPECIFIED spec lets each cell report its natural size before layout has run, so
			// the row width is known in time to position it.
			int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			cell.measure(spec, spec);
			menu_width += cell.getMeasuredWidth();	
			menu_height = cell.getMeasuredHeight();
		}
		
		// Largest left margin that still keeps the row space away from parent's right edge, e.g.
		// parent 720, menu 200, space 16 gives 504.
		maxX = parent.getWidth() - menu_width - space;
		
		root.setOnClickListener(listener_root);
		
		// Centres the row on the anchor, then shifts it left by space. E.g. view_left 300,
		// view_width 100, menu_width 200, space 16 gives 300 - (100 - 50) - 16 = 234.
		int X = view_left - (menu_width/2 - view_width/2) - space;
		if( X < minX )
			X = minX;
		if( X > maxX )
			X = maxX;
		int Y = view_top - menu_height - space;
		// Names where the corner sits relative to the menu: "below" when the menu fits above the
		// anchor, "above" when the menu is moved under it.
		String location = "below";
		// E.g. view_top 150, menu_height 80, space 16 gives Y 54; if minY is 116, the menu moves
		// to view_top + view_height + space instead.
		if( Y < minY ) {
			Y = view_top + view_height + space;
			location = "above";
		}
		
		if( Y > maxY )
			Y = maxY;
		
		
		// showCorner positions the corner from menuY.
		memuX = X;
		menuY = Y;	
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)content.getLayoutParams(); 
		params.leftMargin = X;
		params.topMargin = Y;
		content.setLayoutParams(params);
		
		
		showCorner(location);

	}
	
	
	/**
	 * Ends the row space to the left of the anchor and aligns its top with the anchor's top, with
	 * no clamping to parent and no corner.
	 */
	public void showLeft(String param, OnClickListener listener) {
		
		Window window = activity.getWindow();
		LayoutInflater mInflater = LayoutInflater.from(context);
		view = mInflater.inflate(R.layout.msg_menu_view, null, false);
		window.addContentView(view, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		// 建立菜单
		RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
		String[] a = param.split("\\|");
		int length = a.length;
		menu_width = 0;
		for (int i = 0; i < length; i++) {
			boolean first = false;
			if( i==0 )
				first = true;
			boolean last = false;
			if( i==(length-1) )
				last=true;
			String[] group = a[i].split(",");
			MsgMenu cell = new MsgMenu(context, group[0], group[1], last == true ? 1 : (first==true?-1:0));			
			cell.setContentDescription(group[1]);
			cell.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					listener.onClick(v);
				}				
			});
			content.addView(cell);					
			int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			cell.measure(spec, spec);
			menu_width += cell.getMeasuredWidth();	
			menu_height = cell.getMeasuredHeight();
		}
		
		maxX = parent.getWidth() - menu_width - space;
		
		root.setOnClickListener(listener_root);
		
		// E.g. view_left 300, menu_width 200, space 16 gives X 84.
		int X = view_left - menu_width - space;
		int Y = view_top;
		memuX = X;
		menuY = Y;	
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)content.getLayoutParams(); 
		params.leftMargin = X;
		params.topMargin = Y;
		content.setLayoutParams(params);

	}
	
	
	/**
	 * Centres the row horizontally on the screen with its bottom at the screen's bottom edge,
	 * hides the corner and makes brother invisible; this class never makes brother visible again.
	 */
	public void showBottom(String param, OnClickListener listener) {
		
		Window window = activity.getWindow();
		LayoutInflater mInflater = LayoutInflater.from(context);
		view = mInflater.inflate(R.layout.msg_menu_view, null, false);
		window.addContentView(view, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		// 建立菜单
		RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
		String[] a = param.split("\\|");
		int length = a.length;
		menu_width = 0;
		for (int i = 0; i < length; i++) {
			boolean first = false;
			if( i==0 )
				first = true;
			boolean last = false;
			if( i==(length-1) )
				last=true;
			String[] group = a[i].split(",");
			MsgMenu cell = new MsgMenu(context, group[0], group[1], last == true ? 1 : (first==true?-1:0));			
			cell.setContentDescription(group[1]);
			cell.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					listener.onClick(v);
				}				
			});
			content.addView(cell);					
			int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			cell.measure(spec, spec);
			menu_width += cell.getMeasuredWidth();	
			menu_height = cell.getMeasuredHeight();
		}
		
		// E.g. screen width 1080 and menu_width 400 give X 340.
		int X = DisplayUtils.getScreenWidthPixels(activity) / 2 - menu_width/2;


		int StatusBarHeight = 0;

		int Y = 0;
		// 29 10
		// 30 11
		// 31 12

		if( Build.VERSION.SDK_INT >= 30) {
			StatusBarHeight = getStatusBarHeight();
		}

		Y = DisplayUtils.getScreenHeightPixels(activity) - menu_height - StatusBarHeight;


		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)content.getLayoutParams();
		memuX = X;
		menuY = Y;

		params.leftMargin = X;
		params.topMargin = Y;
		content.setLayoutParams(params);

		hideCorner();
		brother.setVisibility(View.INVISIBLE);	

	}




	int memuX = 0;
	int menuY = 0;
	/**
	 * Looks up the platform dimension by name at runtime; if the name is not found, getIdentifier
	 * returns 0 and getDimensionPixelSize throws.
	 */
	public int getStatusBarHeight() {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen","android");
		return resources.getDimensionPixelSize(resourceId);
	}
	
	/**
	 * X sits 6dp left of the anchor's centre. Y is just below the menu by default; for "above" it
	 * is 5dp above menuY and the corner is turned 180 degrees.
	 */
	public void showCorner(String location) {

		View corner = view.findViewById(R.id.corner);
		
		int X = view_left + view_width/2 - dip2px(6);
		int Y = menuY + menu_height;
		if( location.equals("above") ) {
			Y = menuY - dip2px(5);
			corner.setRotation(180);
		}
		
		// The margins are changed in place on the corner's existing params object.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)corner.getLayoutParams();
		params.leftMargin = X;
		params.topMargin = Y;
		
	}
	

	public void hideCorner() {
		View corner = view.findViewById(R.id.corner);
		corner.setVisibility(View.GONE);
	}
		
	/**
	 * Rounds to the nearest pixel: 8dp at density 2.75 gives 22.0 + 0.5, truncated to 22.
	 */
	public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
	

	/**
	 * Detaches the overlay from the window and clears view, so isVisible reports false until a
	 * show method runs again.
	 */
	public void close() {
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		view = null;
	}
	

	/**
	 * Closes a visible menu as a side effect and returns true; when no menu is visible it returns
	 * false and changes nothing.
	 */
	public boolean isShown() {
		boolean shown = false;
		if ( view != null ) {
			
			if( view.getVisibility() == View.VISIBLE ) {
				close();
				shown = true;
			}
		}	
		return shown;
		
	}
	
	/**
	 * Same visibility test as isShown, without closing anything.
	 */
	public boolean isVisible() {
		boolean TF = false;
		if ( view != null ) {		
			if( view.getVisibility() == View.VISIBLE ) {
				TF = true;
			}
			
		}
		return TF;
	}
	
	/**
	 * Attached to root only; the id check limits it to taps on root itself.
	 */
	OnClickListener listener_root = new OnClickListener(){
		public void onClick(View v) {
			if( v.getId() == R.id.root )
				close();
		}
	};
	
}
