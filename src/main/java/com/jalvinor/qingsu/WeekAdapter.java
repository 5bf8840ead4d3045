package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dialog.ListDialog;

import java.util.ArrayList;

public class WeekAdapter extends BaseAdapter {
	static final String[] DAYS = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	Context context;
	ListView listview;
	LayoutInflater inflater;
	public ArrayList array;

	public WeekAdapter(Context context, ListView listview) {
		this.context = context;
		this.listview = listview;
		inflater = LayoutInflater.from(context);
	}

	public void setArray(ArrayList array) {
		this.array = array;
	}

	@Override
	public int getCount() {
		return array == null ? 0 : array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.week_item, parent, false);
		}
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView time = (TextView) view.findViewById(R.id.time);
		name.setText(position < DAYS.length ? DAYS[position] : "");
		time.setText((String) array.get(position));
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickStart(position);
			}
		});
		return view;
	}

	ArrayList<String> hours(int from, int to) {
		ArrayList<String> list = new ArrayList<String>();
		for (int h = from; h <= to; h++) {
			list.add((h < 10 ? "0" : "") + h + ":00");
		}
		return list;
	}

	public void pickStart(final int position) {
		final ListDialog dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle(DAYS[position] + " 开始时间");
		final ArrayList<String> list = hours(0, 23);
		dlg.SetArray(list);
		dlg.listener = new ListDialog.ListDialogListener() {
			public void Select(String code, String title) {
				dlg.dismiss();
				pickEnd(position, title);
			}
		};
	}

	public void pickEnd(final int position, final String start) {
		final ListDialog dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle(DAYS[position] + " 结束时间");
		int from = Integer.parseInt(start.substring(0, 2)) + 1;
		dlg.SetArray(hours(from, 24));
		dlg.listener = new ListDialog.ListDialogListener() {
			public void Select(String code, String title) {
				dlg.dismiss();
				array.set(position, start + "-" + title);
				notifyDataSetChanged();
			}
		};
	}
}
