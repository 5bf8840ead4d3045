/*
 * A selectable price card showing a price, a second text and a check icon, plus a value string for
 * the caller that is never displayed. setChecked sets the flag and updates the background, both
 * text colours and the icon visibility together. click only ever selects, so clearing the other
 * cards is left to the caller through setChecked(false). Both constructors inflate the same layout
 * and find the same views.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class PriceMenu extends RelativeLayout {
	public Context context;
	RelativeLayout root;
	TextView c_price;
	TextView c_num;String value;
	boolean checked=false;
	ImageView c_icon;
	public PriceMenu(Context context) {
		super(context);
		this.context=context;LayoutInflater.from(context).inflate(R.layout.price_menu, this,true);
		root=(RelativeLayout)findViewById(R.id.root);
		c_price=(TextView)findViewById(R.id.c_price);
		c_num=(TextView)findViewById(R.id.c_num);
		c_icon=(ImageView)findViewById(R.id.c_icon);
		

	}
	public PriceMenu(Context context,AttributeSet attr) {
		super(context,attr); 
		this.context=context;LayoutInflater.from(context).inflate(R.layout.price_menu, this,true);
		root=(RelativeLayout)findViewById(R.id.root);
		c_price=(TextView)findViewById(R.id.c_price);
		c_num=(TextView)findViewById(R.id.c_num);
		c_icon=(ImageView)findViewById(R.id.c_icon);
	}
	public void setValue(String inputstring) {
		this.value=inputstring;
	}
	public String getValue() {
		return this.value;
	}
	public void setText(String addet_price,String inputstring) {
		c_price.setText(addet_price);
		c_num.setText(inputstring);
	}
	
	//是否选中
	public boolean Checked() {
		return checked;
	}
	public void setChecked(boolean b) {
		checked=b;
		// Selected cards use the sky_blue colour and the true background. Unselected cards use
		// grey and the false background.
		if(b) {
			root.setBackgroundResource(R.drawable.select_bg_true);
			c_price.setTextColor(context.getResources().getColor(R.color.sky_blue));
			c_num.setTextColor(context.getResources().getColor(R.color.sky_blue));
			c_icon.setVisibility(View.VISIBLE);
		}else {
			root.setBackgroundResource(R.drawable.select_bg_false);
			c_price.setTextColor(context.getResources().getColor(R.color.grey));
			c_num.setTextColor(context.getResources().getColor(R.color.grey));
			// INVISIBLE keeps the icon's space, so the card's layout does not shift when the
			// selection toggles.
			c_icon.setVisibility(View.INVISIBLE);
		}
	}
	public void click() {
		// Tapping a card that is already selected changes nothing, so a single card never
		// deselects itself.
		if(checked) {
			//当前已选中，直接返回
			return;
		}
		setChecked(true);
	}
	
}
