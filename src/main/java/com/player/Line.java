/*
 * A view that is drawn as one bar of a waveform. It is clickable and uses a background drawable,
 * and the second constructor chooses between two drawables by its flag. It also keeps a checked
 * flag: whenever that flag changes, the drawable state is rebuilt, and state_checked is added
 * while the flag is set, so a state-list background can switch its look.
 */
package com.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalvinor.qingsu.R;

public class Line extends View {

	public Line(Context context)
	{
		super(context); 
		this.context = context;  
		setClickable(true); 
		setBackgroundResource(R.drawable.voice_player_line); 
		 
	}
	public Line(Context context, boolean ischeck)
	{
		super(context); 
		this.context = context;  
		setClickable(true); 
		if(ischeck)setBackgroundResource(R.drawable.voice_player_line2); 
		else setBackgroundResource(R.drawable.voice_player_line); 
		 
	}
	Context context;
	/**
	 * Merged into the drawable state only while mChecked is true.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };  
	
    boolean mChecked = false; 
	 
	public Line (Context context,AttributeSet attrs ) 
	{
		super( context, attrs );
		this.context = context;
	}
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asking the superclass for one extra slot gives mergeDrawableStates room to append
		// state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1); 
		 
		if (isChecked()) {
	 
			mergeDrawableStates(drawableState, CHECKED_STATE_SET); 
		}
		 
		return drawableState; 
	}
	 
	public boolean isChecked() {
		return mChecked; 
	}
	 
	public void setChecked(boolean checked) {
		// Returning early on an unchanged value skips an unneeded drawable-state refresh.
		if (mChecked == checked) {
			return; 
		}
	 
		mChecked = checked; 
	 
		refreshDrawableState(); 
	} 
	
	public int dip2px(float dpValue) {    
		final float scale = context.getResources().getDisplayMetrics().density;    
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.75 gives
		// 8.25 + 0.5 = 8.75, which becomes 8.
		return (int) (dpValue * scale + 0.5f);
		} 
	 
}
