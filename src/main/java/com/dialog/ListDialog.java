/*
 * Shows a titled list in a dialog, fed either by a list of strings or by a JSON array of objects,
 * and reports the tapped row through ListDialogListener. Each of SetArray and SetJSON replaces the
 * other source with an empty one. getCount, getView and onItemClick all check the string list
 * first. setTitle, SetJSON and SetArray use views and the adapter made in onCreate, so they only
 * work once the dialog has been created, for example after show().
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListDialog extends SafeDialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	Context context=null;
	LayoutInflater inflater;

	public BaseAdapter adapter;
	public ListDialogListener listener;

	JSONArray jsons;
	ArrayList<String> array;

	ListView listview;
	LinearLayout content;
	RelativeLayout root;
	TextView title;

	public ListDialog(Context context) { 
		super(context,R.style.BgDialog);
		this.context=context;

		array=new ArrayList<String>();
		jsons=new JSONArray();

		inflater=LayoutInflater.from(this.context);
	}

	/**
	 * Only a tap on the backdrop dismisses; content also registers this listener, which makes it
	 * clickable, so taps inside the box stop there and never reach root.
	 */
	public void onClick(View v) {
		int k=v.getId();
		if(k==R.id.root) {
			dismiss();
		}
	}

	public void setTitle(String s) {
		// Both "none" and an empty string hide the title view; the text is still set first.
		title.setText(s);if (s.equals("none")) { s="";}
		if (s.equals("")) { title.setVisibility(View.GONE); }
	}
	
	public void SetJSON(JSONArray json) {
		jsons=json;
		array=new ArrayList<String>();
		// notifyDataSetChanged needs the adapter built in onCreate; the list then redraws from the
		// new source.
		adapter.notifyDataSetChanged();
	}
	
	public void SetArray(ArrayList<String> list) {
		array=list;
		jsons=new JSONArray();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_list);
		listview = (ListView)findViewById(R.id.listview);
		title = (TextView)findViewById(R.id.title);
				
		root = (RelativeLayout)findViewById(R.id.root);
		root.setOnClickListener(ListDialog.this);
		
		content = (LinearLayout)findViewById(R.id.content);
		content.setOnClickListener(ListDialog.this);
		
		adapter=new BaseAdapter(){
			@Override
			public int getCount() {
				// A non-empty string list wins, and only when it is empty does the JSON array's
				// length count, so with both empty the list shows no rows.
				int j=array.size(); if (j>0) { return j; }
				return jsons.length();
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}
			@Override
			public long getItemId(int arg0) {
				return arg0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null){
					convertView=inflater.inflate(R.layout.dialog_list_item, parent, false);
				}

				TextView tv=(TextView)convertView.findViewById(R.id.text);
				String val="";
				
				// JSON rows show the object's "value" field; a row whose object or value cannot be
				// read shows an empty string.
				if (array.size()>0) {
					val=array.get(position);
				} else {
					JSONObject json=new JSONObject();
					try {
						json=jsons.getJSONObject(position);						
						val=json.getString("value");
					} catch (Exception e) {    }
				}

				tv.setText(val);
					
				return convertView;
			}
		};
		
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
		int size=array.size();
		String id="",name="";
		
		// For the string list the id is the position as text, e.g. tapping the third row gives id
		// "2" with that row's string as the name.
		if (size>0) {
			id=String.valueOf(pos);
			name=array.get(pos);
		} else {
			try {
				JSONObject json=new JSONObject();
				json=jsons.getJSONObject(pos);
				// The "id" key is required: if the object or its id cannot be read, the outer
				// catch calls Select with an empty id and name. "value" is optional and leaves the
				// name empty when absent.
				id=json.getString("id");
				try {
					name=json.getString("value");
				} catch (Exception e) {    }
			} catch (Exception e) {
				listener.Select(id,name);
				return;
			}
		}
		
		listener.Select(id, name);
	}
	
	//接口-点击编码-自定义事件
	public interface ListDialogListener {
		public abstract void Select(String code,String title);
	}

	@Override
	public void onStop() {
	}


}
