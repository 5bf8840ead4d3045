package com.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Picks one value on up to three wheels and reports the shown values of wheels 1 to 3 (""
 * for an unused wheel) to Select when ok is pressed.
 * setNum gives the number of wheels. setData gives the first wheel's items as a comma list; with
 * two wheels each item may carry its second-wheel items as "item:a,b|item2:c,d"; for the key
 * "date" the first wheel holds years ("1990年") and the month and day wheels follow from it.
 */
public class WheelDialog extends SafeDialog implements View.OnClickListener {

	public interface WheelDialogListener {
		public void Select(String w1, String w2, String w3);
	}

	WheelDialogListener listener;
	Context context;
	String key;
	int num = 1;
	TextView title, ok, cancel;
	View center;
	NumberPicker[] wheels;
	// first-wheel items, and for two wheels the second-wheel items of each
	ArrayList<String> items = new ArrayList<String>();
	ArrayList<String[]> subs = new ArrayList<String[]>();

	public WheelDialog(Context context, String key, String s_title, String s_cancel, String s_ok) {
		super(context, R.style.BgDialog);
		this.context = context;
		this.key = key;
		setContentView(R.layout.dialog_wheel);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		title = (TextView) findViewById(R.id.title);
		ok = (TextView) findViewById(R.id.ok);
		cancel = (TextView) findViewById(R.id.cancel);
		center = findViewById(R.id.center);
		wheels = new NumberPicker[]{
				(NumberPicker) findViewById(R.id.wheel1),
				(NumberPicker) findViewById(R.id.wheel2),
				(NumberPicker) findViewById(R.id.wheel3)
		};
		title.setText(s_title);
		if (s_title.equals("")) title.setVisibility(View.GONE);
		cancel.setText(s_cancel);
		ok.setText(s_ok);
		if (s_cancel.equals("")) {
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);

		for (int i = 0; i < 3; i++) {
			wheels[i].setWrapSelectorWheel(false);
		}
		wheels[0].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				fillSecond();
			}
		});
		wheels[1].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (key.equals("date")) fillDays();
			}
		});
		setNum(1);
	}

	public void SetListener(WheelDialogListener listener) {
		this.listener = listener;
	}

	public void setNum(int num) {
		this.num = num;
		for (int i = 0; i < 3; i++) {
			wheels[i].setVisibility(i < num ? View.VISIBLE : View.GONE);
		}
	}

	public void setData(String data) {
		items.clear();
		subs.clear();
		String[] groups = data.split("\\|");
		for (int i = 0; i < groups.length; i++) {
			String group = groups[i];
			int colon = group.indexOf(":");
			if (colon == -1) {
				// plain comma list
				String[] list = group.split(",");
				for (int k = 0; k < list.length; k++) {
					if (list[k].equals("")) continue;
					items.add(list[k]);
					subs.add(new String[]{});
				}
			} else {
				items.add(group.substring(0, colon));
				subs.add(group.substring(colon + 1).split(","));
			}
		}
		fill(wheels[0], items.toArray(new String[items.size()]));
		fillSecond();
	}

	void fill(NumberPicker wheel, String[] values) {
		if (values.length == 0) values = new String[]{""};
		// displayed values must never be shorter than the range, so shrink the range first
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(values.length - 1);
		wheel.setDisplayedValues(values);
		wheel.setValue(0);
	}

	void fillSecond() {
		if (num < 2) return;
		if (key.equals("date")) {
			String[] months = new String[12];
			for (int i = 0; i < 12; i++) months[i] = (i + 1) + "月";
			int month = wheels[1].getValue();
			fill(wheels[1], months);
			wheels[1].setValue(month);
			fillDays();
			return;
		}
		int p = wheels[0].getValue();
		if (p < subs.size()) fill(wheels[1], subs.get(p));
	}

	void fillDays() {
		if (num < 3) return;
		int year = Integer.parseInt(getValue(0).replace("年", ""));
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, wheels[1].getValue(), 1);
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		String[] days = new String[max];
		for (int i = 0; i < max; i++) days[i] = (i + 1) + "日";
		int day = wheels[2].getValue();
		fill(wheels[2], days);
		wheels[2].setValue(day < max ? day : max - 1);
	}

	String getValue(int i) {
		if (i >= num) return "";
		String[] values = wheels[i].getDisplayedValues();
		if (values == null) return "";
		return values[wheels[i].getValue()];
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok && listener != null) {
			listener.Select(getValue(0), getValue(1), getValue(2));
		}
		dismiss();
	}
}
