/*
 * ViewHolder that caches each child view by id in a SparseArrayCompat, so findViewById runs once
 * per id and holder, and offers setters that return the holder so calls can be chained.
 */
package com.syrerix;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;

public class BaseHolder extends RecyclerView.ViewHolder {

	private SparseArrayCompat<View> views;

	public BaseHolder(View itemView) {
		super(itemView);
		views = new SparseArrayCompat<>();
	}

	/**
	 * The cast is unchecked, so a type argument that does not match the real view fails with
	 * ClassCastException at the caller; an id with no view stores null and is searched again on
	 * the next call.
	 */
	public <V extends View> V getView(int id) {
		View view = views.get(id);
		if (view == null) {
			// 未缓存时查找并缓存
			view = itemView.findViewById(id);
			views.put(id, view);
		}
		return (V) view;
	}

	public BaseHolder setText(int id, CharSequence c) {
		((TextView) getView(id)).setText(c);
		return this;
	}

	public BaseHolder setImageResource(int id, int imagesource) {
		((ImageView) getView(id)).setImageResource(imagesource);
		return this;
	}

	public BaseHolder setImageDrawable(int id, Drawable d) {
		((ImageView) getView(id)).setImageDrawable(d);
		return this;
	}

	public BaseHolder setOnClickListener(int id, View.OnClickListener listener) {
		getView(id).setOnClickListener(listener);
		return this;
	}

	public BaseHolder setOnLongClickListener(int id,
			View.OnLongClickListener listener) {
		getView(id).setOnLongClickListener(listener);
		return this;
	}

	public BaseHolder setOnClickListener(View v,
			View.OnClickListener listener) {
		v.setOnClickListener(listener);
		return this;
	}

	/**
	 * Passing false removes the view from layout with GONE, whereas setVisible keeps its space
	 * with INVISIBLE.
	 */
	public BaseHolder setGone(int id, boolean visible) {
		getView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public BaseHolder setVisible(int id, boolean visible) {
		getView(id).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		return this;
	}

}
