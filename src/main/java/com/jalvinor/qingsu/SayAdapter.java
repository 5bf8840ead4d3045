/*
 * Lists photo rows, each with an image loaded from "img" and an optional "text" caption, reusing
 * row views through a Cache holder kept in the view tag. The delete button carries its row
 * position in its content description. del_click removes that index from both the adapter array
 * and the SayActivity album, so the two lists must stay aligned index for index.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class SayAdapter extends MyAdapter {

	public LayoutInflater inflater;
	public Context context;

	public SayAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		Cache cache;
		// A missing "img" key stops reading before "text", which leaves both values empty.
		String img = "", text = "";

		if (v == null) {
			v = inflater.inflate(R.layout.say_item, parent, false);

			cache = new Cache();
			cache.img = (ImageView) v.findViewById(R.id.img);
			cache.text = (TextView) v.findViewById(R.id.text);
			cache.cover = v.findViewById(R.id.cover);
			cache.del = v.findViewById(R.id.del);
			v.setTag(cache);
		} else {
			cache = (Cache) v.getTag();
		}

		// 获取JSON对像
		JSONObject json;
		try {
			json = array.get(position);
			img = json.getString("img");
			text = json.getString("text");
		} catch (JSONException e) {
		}

		cache.text.setText(text);
		if (text.equals("")) {
			cache.cover.setVisibility(View.INVISIBLE);
		} else {
			cache.cover.setVisibility(View.VISIBLE);
		}
		Glide.with(context).load(img).centerCrop().placeholder(R.drawable.empty).into(cache.img);
		cache.img.setOnClickListener(click);
		// The position is set on every bind because a recycled view would otherwise keep an older
		// row's index.
		cache.del.setContentDescription(position + "");
		cache.del.setOnClickListener(del_click);
		return v;
	}

	private final class Cache {
		public ImageView img;
		public TextView text;
		public View del;
		public View cover;
	}

	View.OnClickListener del_click = new View.OnClickListener() {
		public void onClick(View v) {
			String tag = v.getContentDescription().toString();
			// Example: tapping the delete button on row 1 of three removes index 1 from both
			// lists. The rebind then gives the former row 2 the index 1.
			int index = Integer.parseInt(tag);
			array.remove(index);
			// The photo leaves the post's album too, so it is not uploaded.
			((SayActivity) context).album.getPhotos().remove(index);
			notifyDataSetChanged();
		}
	};

	View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

}
