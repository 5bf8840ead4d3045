/*
 * List adapter that turns each JSON object into a temp_item row. Inflated rows are reused through
 * a Cache tag, so findViewById runs once per row view. Text comes from the text key and turns sky
 * blue only when select is "true".
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class TestAdapter extends MyAdapter {

	public LayoutInflater inflater;
	public Context context;

	int yellow=0;
	int grey=0;

	User user;
	
	public TestAdapter(Context context) {
		super();
		this.context=context;		
		user=new User(context);
		inflater = LayoutInflater.from(context);
	}

	private final class Cache {
		public TextView text;
	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		Cache cache = null;
		
		String text = "";
		String select = "";
		
		try {
			// A missing key throws and leaves the later values empty; an empty select draws the
			// row grey.
			JSONObject json = array.get(position);
			text  = json.getString("text");
			select = json.getString("select");				
		} catch (JSONException e) {	}
				
		if (convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.temp_item,parent, false);
			
			cache.text=(TextView)convertView.findViewById(R.id.c_text);
			convertView.setTag(cache);
		} else {
			// Recycled rows keep the Cache set when they were inflated, so text and color are both
			// reset on every call.
			cache = (Cache) convertView.getTag();
		}
		
		cache.text.setText(text);

		if(select.equals("true")){
			cache.text.setTextColor(context.getResources().getColor(R.color.sky_blue));
		}else{
			cache.text.setTextColor(context.getResources().getColor(R.color.grey));
		}

		return convertView;
    }

}
