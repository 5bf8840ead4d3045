/*
 * A toggleable text label inflated from a layout. Each click flips a private checked flag. That
 * flag adds the checked state to the view's drawable state, so a state-list background can react,
 * and it switches the text colour between two colour resources. The public fields type, name and
 * item are never read or written here; they are slots for callers.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class ReportTextView extends RelativeLayout implements View.OnClickListener{
	/**
	 * This set is merged into the drawable state only while the view is checked.
	 */
	private final static int [] CHECKED_STATE_SET = {
	        android.R.attr.state_checked
	    };
	public String type;
	public String name;
	public String item;
	TextView c_text;
	LinearLayout root;
	boolean mChecked = false;
	Context context;

    /**
     * A colour set here lasts only until the next checked change, which resets the text to white
     * or grey.
     */
    public void setColor(int color) {
        c_text.setTextColor(color);
    }
    public ReportTextView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.report_text, this, true);
        
        c_text = (TextView)findViewById(R.id.c_text);
        root = (LinearLayout)findViewById(R.id.root); 
        
        setClickable(true);
        setOnClickListener(this);
    }
	
	public ReportTextView(Context context, AttributeSet attrs) {
		super(context,attrs);  
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.report_text, this, true);
		c_text = (TextView)findViewById(R.id.c_text); 
		
		// The raw android:text attribute string; when the attribute is absent it is null and the
		// label starts empty.
		String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		c_text.setText(text);
        
        root = (LinearLayout)findViewById(R.id.root); 
        
        setClickable(true);
        setOnClickListener(this);
	}

    public void setText(String content){
    	c_text.setText(content);
    }
   
    public String getText(){
    	return c_text.getText().toString();
    }
    
	public void onClick(View v){
        if(isChecked()){
			setChecked(false);
        }else{
        	setChecked(true);
        }
    }
	
	public void init(){	
	}
    
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot makes room for the single entry of CHECKED_STATE_SET; mergeDrawableStates
        // needs that free space in the returned array.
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
        // Acts only on a real change, so calling setChecked(true) twice refreshes the drawable
        // state and resets the colour once.
        if (mChecked != checked) {
        	mChecked = checked;
            refreshDrawableState();
                        
			if(checked) {
				c_text.setTextColor(getResources().getColor(R.color.white));	
			}else{
				c_text.setTextColor(getResources().getColor(R.color.grey));	
			}
        }
    }
	
}
