/*
 * A horizontal row of single-choice buttons built from two comma-separated attributes:
 * android:text supplies the labels and android:contentDescription the values, matched by position.
 * Clicking a button unchecks every child, checks the clicked one and passes its value to the
 * registered Listener. setValue and getValue select and look up by value without calling the
 * listener. Every child is treated as a SelectButton.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Select extends LinearLayout{
	Context context;
	public Listener listener;
	
	public Select(Context context, AttributeSet attrs){
		super(context,attrs);  
		this.setOrientation(LinearLayout.HORIZONTAL); 
		this.context = context;
		
		String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
		// Each label needs a value at the same index: with text "A,B" and contentDescription
		// "1,2", the first button shows A and reports 1. The value list must have at least as many
		// entries as the label list.
		String[] texts = text.split(",");
		String[] values = value.split(",");

		for(int i=0;i<texts.length;i++){  
			SelectButton button = new SelectButton(context); 
			this.addView(button); 
			
			// addView has already given the button LinearLayout params, and these are changed
			// here. Weight 1 with a MATCH_PARENT width shares the row equally among all buttons,
			// with 2dp on each side.
			LayoutParams linp = (LinearLayout.LayoutParams)button.getLayoutParams();
			linp.weight = (float)1.0;
			linp.width = LayoutParams.MATCH_PARENT;
			linp.height = LayoutParams.WRAP_CONTENT;
            linp.leftMargin = dip2px(2);
            linp.rightMargin = dip2px(2);
            button.setLayoutParams(linp); 
            
            button.setOnClickListener(click);
        	button.setChecked(false);
            button.setText(texts[i]);
    		button.setValue(values[i]);
		}    
	}
	
	public void setListener(Listener listener){
		this.listener = listener;
	}
	
	public interface Listener {
		public void Act(String value);	
	}
	
	public OnClickListener click = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Clearing first keeps at most one button checked; button.click then checks the one
			// that was clicked.
			Clear();

			SelectButton button = (SelectButton)v;
			String title = button.getText(); 
			String value = button.getValue();
			
			button.click();
			// The listener is optional; without one, the selection still changes.
			if(listener != null){
				listener.Act(value);
			}
		} 
	};
	
	public void Clear(){
		int childs = this.getChildCount();
		
		for(int i=0;i<childs;i++){
			SelectButton button = (SelectButton)this.getChildAt(i);
			button.setChecked(false);
		}
	}
	
	/**
	 * This form adds no buttons and lays children out vertically.
	 */
	public Select(Context context){
		super(context);  
		this.setOrientation(LinearLayout.VERTICAL); 
		this.context = context;
	}
	
	public int dip2px(float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 2dp at density 1.5 gives 3.0 +
        // 0.5, which truncates to 3.
        return (int)(dpValue*scale+0.5f);
	}
	
	public void setValue(String value){
		int childs = this.getChildCount();
		
		for(int i=0;i<childs;i++){
			SelectButton button = (SelectButton)this.getChildAt(i);
			// A value that matches no button leaves all buttons unchecked. If several buttons
			// share the value, all of them are checked, and getValue then returns the first.
			if(button.value.equals(value)){
				button.setChecked(true);
			}else{
				button.setChecked(false);
			}
		}
	}
	
	public String getValue(){
		int childs = this.getChildCount();
		
		for(int i=0;i<childs;i++){
			SelectButton button = (SelectButton)this.getChildAt(i);
			if(button.checked){
				return button.getValue();
			}
		}
		
		// An empty string, not null, means nothing is selected.
		return "";
	}
}
