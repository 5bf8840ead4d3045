package com.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON row adapters. Rows live in array; setListView routes the list's item clicks and
 * long clicks to Click and LongClick with the list position (headers included).
 */
public class MyAdapter extends BaseAdapter {

	public ArrayList<JSONObject> array=new ArrayList<JSONObject>();
	
	public ListView listview;
	
	
	public void setArray(ArrayList<JSONObject> array) {
		this.array=array;
	}
	
	public void setListView(ListView listview) {
		this.listview=listview;
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(isFoot(parent,position)) return;
				Click(position);
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(isFoot(parent,position)) return false;
				LongClick(position);
				return true;
			}
		});
	}
	
	// the loading foot of MyListView is no row
	boolean isFoot(AdapterView<?> parent,int position) {
		return position-((ListView)parent).getHeaderViewsCount()>=getCount();
	}
	
	/**
	 * Sets key on row position and redraws the list.
	 */
	public void setJSON(int position,String key,String value) {
		if(setValue(position,key,value)) notifyDataSetChanged();
	}
	
	/**
	 * Sets key on row position without redrawing, for values the caller shows itself (the play
	 * rate every 100 ms).
	 */
	public void setJSON2(int position,String key,String value) {
		setValue(position,key,value);
	}
	
	boolean setValue(int position,String key,String value) {
		if(array==null||position<0||position>=array.size()) return false;
		try {
			array.get(position).put(key, value);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	
	//点击事件，子类重写
	public void Click(int position) {
	}
	
	//长按事件，子类重写
	public void LongClick(int position) {
	}

	@Override
	public int getCount() {
		if(array==null) return 0;
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	//子类重写
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

}
