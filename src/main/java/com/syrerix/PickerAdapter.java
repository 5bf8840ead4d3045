/*
 * Plain JSONObject-row adapter with no header or footer types: each row inflates the same
 * layoutRes and is filled by the subclass's convert, and the row count is the list size. setArray
 * swaps the list and remove shrinks it, each sending the matching change notifications.
 */
package com.syrerix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PickerAdapter<T> extends RecyclerView.Adapter<BaseHolder> {

	public boolean last = false;
	public boolean foot_show = false;
	public int layoutRes = 0;
	public ArrayList<JSONObject> array;
	public Context context;
	public int width = 0;

	public PickerAdapter(Context c, int layout) {
		context = c;
		array = new ArrayList<JSONObject>();
		layoutRes = layout;
	}

	public PickerAdapter(Context c, int layout, ArrayList<JSONObject> e) {
		context = c;
		if (e == null) {
			array = new ArrayList<JSONObject>();
		} else
			array = e;
		// A layout of 0 leaves layoutRes at 0, and onCreateViewHolder inflates it, so a real
		// layout id is needed before any row is created.
		if (layout != 0)
			layoutRes = layout;
	}

	public abstract void convert(BaseHolder h, final int position);
	
	@Override
	public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed so the row's layout params resolve against it, and false because
		// RecyclerView attaches the view itself.
		BaseHolder holder = new BaseHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
		return holder;
	}

	public int dip2px(float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public void setWidth(int i) {
		width = i;
	}

	@Override
	public void onBindViewHolder(BaseHolder holder, final int position) {
		convert(holder, position);
	}

	@Override
	public int getItemCount() {
		return array.size();
	}

	public void setArray(ArrayList<JSONObject> e) {
		if (e == null) {
			array = new ArrayList<JSONObject>();
		} else
			array = e;
		notifyDataSetChanged();
	}

	public void remove(int position) {
		array.remove(position);
		this.notifyItemRemoved(position);
		// Rebinds the rows after the removed one so convert sees their current positions.
		this.notifyItemRangeChanged(position, array.size() - position);
	}

	private void compatibilityDataSizeChanged(int size) {
		final int dataSize = array == null ? 0 : array.size();
		if (dataSize == size) {
			notifyDataSetChanged();
		}
	}

	public void finish() {

	}

}
