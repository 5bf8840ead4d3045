/*
 * Lets the user pick a date, reports it to DateDialogListener as a year-MM-dd string with month
 * and day zero-padded, then dismisses. Three paths produce a date: changing the picker, pressing
 * ok, which reads the picker's current value, and pressing today, which reads Calendar. All views
 * are inflated and wired in init from the constructor, so onCreate adds nothing. Backdrop taps
 * obey touch and the back key obeys backable.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import java.util.Calendar;

import tools.User;

public class DateDialog extends SafeDialog implements View.OnClickListener {
	Context context = null;
	TextView title;
	DatePicker datePicker;
	TextView ok,cancel,today;
	View center,close;
	RelativeLayout root;
	public interface DateDialogListener{
		public void Select(String data);
	}
	public DateDialogListener listener;
	public void SetListener(DateDialogListener listener){
		this.listener=listener;
	}
	/**
	 * An empty title hides the heading; an empty cancel text hides the cancel button and the
	 * center view.
	 */
	public DateDialog(Context context,String title,String cancel,String ok) {
		super(context,R.style.BgDialog);
		this.context = context;
		user=new User(context);
		init(context,title,cancel,ok);
	}

	public void setTouch(boolean bl){
		touch=bl;
	}
	public void init(Context context,String s_title,String s_cancel,String s_ok) {
		this.context = context;
		user=new User(context);
		setContentView(R.layout.dialog_date);
		title = findViewById(R.id.title);
		datePicker = findViewById(R.id.datePicker);
		today = findViewById(R.id.today);
		ok = findViewById(R.id.ok);
		cancel = findViewById(R.id.cancel);
		center = findViewById(R.id.center);
		close = findViewById(R.id.close);
		// The title passes through User.readHTML, and LinkMovementMethod makes any links in it
		// clickable.
		title.setText(user.readHTML(s_title));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		if(s_title.equals("")){
			title.setVisibility(View.GONE);
		}
		root = findViewById(R.id.root);
		root.setOnClickListener(this);
		content= findViewById(R.id.content);
		// content gets this listener so that taps inside the panel are consumed by it and never
		// reach root's dismiss case.
		content.setOnClickListener(this);
		close.setOnClickListener(this);

		cancel.setText(s_cancel);
		ok.setText(s_ok);
		if(s_cancel.equals("")){
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		today.setOnClickListener(this);


		DatePicker datePicker = findViewById(R.id.datePicker);
		// Takes the picker's first child and that child's first child as the header group, and
		// hides it when present.
		ViewGroup mChildView = (ViewGroup)datePicker.getChildAt(0);
		ViewGroup mChildGroup = (ViewGroup)mChildView.getChildAt(0);

		// hide the picker's header
		if(mChildGroup!=null){
			mChildGroup.setVisibility(View.GONE);
		}

		// Changing the picker's date commits immediately, without pressing ok.
		datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				String day2="";
				day2=year+"";
				// DatePicker months are 0-based, so month index 2 becomes "03", and day 5 is
				// padded to "05".
				month=month+1;
				if(month>=10){
					day2+="-"+month;
				}else{
					day2+="-0"+month;
				}
				if(day>=10){
					day2+="-"+day;
				}else{
					day2+="-0"+day;
				}
				if(listener!=null){
					listener.Select(day2);
				}
				dismiss();
			}
		});
	}

	/**
	 * Same formatting as the picker paths but uses the device's current date; Calendar.MONTH is
	 * also 0-based, hence the +1.
	 */
	public void Today(){
		Calendar c=Calendar.getInstance();
		int year=c.get(Calendar.YEAR);
		int month=c.get(Calendar.MONTH)+1;
		int day=c.get(Calendar.DAY_OF_MONTH);
		String day2="";
		day2=year+"";
		if(month>=10){
			day2+="-"+month;
		}else{
			day2+="-0"+month;
		}
		if(day>=10){
			day2+="-"+day;
		}else{
			day2+="-0"+day;
		}
		if(listener!=null){
			listener.Select(day2);
		}
		dismiss();
	}

	User user;
	LinearLayout content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * When false, tapping the backdrop no longer dismisses.
	 */
	boolean touch=true;

	public boolean backable = true;
	public void setBackAble(boolean backable) {
		this.backable = backable;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is always consumed; when backable is false it does nothing at all.
				if (backable) {
					dismiss();
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			// Reports whatever the picker currently shows, including its initial value if the user
			// never changed it.
			case R.id.ok:
				int year=datePicker.getYear();
				int month=datePicker.getMonth()+1;
				int day=datePicker.getDayOfMonth();
				String day2="";
				day2=year+"";
				if(month>=10){
					day2+="-"+month;
				}else{
					day2+="-0"+month;
				}
				if(day>=10){
					day2+="-"+day;
				}else{
					day2+="-0"+day;
				}
				if(listener!=null){
					listener.Select(day2);
				}
				dismiss();
				break;
			case R.id.today:
				Today();
				break;
			case R.id.cancel:
				dismiss();
				break;
			case R.id.root:
				if(touch){
					dismiss();
				}
				break;
			case R.id.close:
				dismiss();
				break;
		}
	}

}
