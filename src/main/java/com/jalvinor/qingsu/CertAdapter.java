/*
 * Binds each certificate JSON record from the inherited array to a cert_item row. Name and style
 * go to a CertView, time and status text are shown, and the status colour follows the state field.
 * Tapping the picture opens PhotoViewActivity with that one image. Tapping delete asks for
 * confirmation, removes the row locally at once, then calls the server delete on a background
 * thread. Listeners get row data through content descriptions: the picture URL on the image and
 * the row position on the delete view.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.my.CertView;
import com.bramerel.Pic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class CertAdapter extends MyAdapter {

	public Context context;
	public LayoutInflater inflater;
	/**
	 * Id of the record being deleted, filled in Del(View) before the request is sent.
	 */
	String id;
	/**
	 * Colours resolved once in the constructor from resources and used to tint the state text.
	 */
	int red=0;
	int grey=0;
	int green;
	User user;
	/**
	 * User id from getUID2, sent with each Del(View) request.
	 */
	String uid;

	public CertAdapter(Context c) {
		context = c;
		user=new User(context);
		uid=user.getUID2();
		inflater = LayoutInflater.from(context);
		red = context.getResources().getColor(R.color.red);
		grey = context.getResources().getColor(R.color.grey);
		green=context.getResources().getColor(R.color.green);
	}


	/**
	 * View holder kept in each row's tag so recycled rows skip the findViewById lookups.
	 */
	private final class Cache {
		TextView state;
		TextView time;
		CertView certView;
		ImageView pic;
		View del;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {

		String name="";
		String style="";
		String time="";
		String state="";
		String state2="";
		String pic="";

		// A missing key throws and leaves the fields after it as empty strings; the row is still
		// bound with whatever was read.
		try {
			JSONObject json = array.get(position);

			name=json.getString("name");
			style=json.getString("style");
			time=json.getString("time");
			state=json.getString("state");
			state2=json.getString("state2");
			pic=json.getString("pic");
		} catch (JSONException e) {
		}





		final Cache holder;

		if (view == null) {

			holder = new Cache();
			view = inflater.inflate(R.layout.cert_item, arg2, false);

			holder.state = (TextView) view.findViewById(R.id.state);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.certView = (CertView) view.findViewById(R.id.certView);
			holder.pic=(ImageView)view.findViewById(R.id.pic);
			holder.del=view.findViewById(R.id.del);

			view.setTag(holder);
		} else {
			holder = (Cache) view.getTag();
		}



		holder.certView.setData(name,style);
		holder.time.setText(time);
		holder.state.setText(state2);
		// States other than audit, fail and ok leave the text colour unchanged, so a recycled row
		// keeps its previous colour.
		if(state.equals("audit")){
			holder.state.setTextColor(grey);
		}
		if(state.equals("fail")){
			holder.state.setTextColor(red);
		}
		if(state.equals("ok")){
			holder.state.setTextColor(green);
		}

		Glide.with(context).load(pic).into(holder.pic);
		// The URL is stored as content description so the shared pic_click listener knows which
		// image to open.
		holder.pic.setContentDescription(pic);
		holder.pic.setOnClickListener(pic_click);

		// The position is stored as text and parsed back in Del(View); for example, row 3 is
		// stored as "3".
		holder.del.setContentDescription(position+"");
		holder.del.setOnClickListener(del_click);



		return view;
	}

	/**
	 * Wraps the single URL in a one-item Pic list, the form passed to PhotoViewActivity under
	 * "pics".
	 */
	private View.OnClickListener pic_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String pic=(String)v.getContentDescription();

			Intent intent = new Intent(context, PhotoViewActivity.class);
			Bundle b = new Bundle();

			List<Pic> list = new ArrayList<Pic>();
			Pic p=new Pic(pic);
			list.add(p);
			b.putSerializable("pics", (Serializable) list);
			intent.putExtras(b);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(
					R.anim.activity_open_enter, R.anim.activity_open_exit);

		}
	};

	/**
	 * Deletion happens only when the dialog returns "ok".
	 */
	private View.OnClickListener del_click = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {


			MsgDialog dialog=new MsgDialog(context,"温馨提示","确定删除吗？","","取消","确定");
			dialog.listener=new MsgDialog.MsgDialogListener() {
				@Override
				public void Select(String value) {
					if(value.equals("ok")){
						Del(v);
					}
				}
			};
			dialog.show();





		}
	};


	/**
	 * Removes the row at position and sends sid, the record's uid and its t value as a GET query
	 * to the calls delete endpoint on a background thread. A missing key throws before
	 * array.remove, so nothing is removed.
	 */
	public void Del(int position){

		try{
			final String sid=user.getSID();
			JSONObject json = array.get(position);
			final String uid=json.getString("uid");
			final String time=json.getString("t");

			array.remove(position);
			notifyDataSetChanged();

			//还是从服务器端删除
			new Thread() {
				@Override
				public void run() {
					Map<String, String> p=new HashMap<String, String>();
					p.put("sid",sid);
					p.put("uid2",uid);
					p.put("time",time);
					String url1 =  context.getString(R.string.server)+"home/calls.del.jsp";
					String url=url1+"?"+"sid="+sid+"&"+"uid2="+uid+"&"+"time="+time;
					myURL.get(url);
					user.Log(url);
				}
			}.start();

		}
		catch(Exception e){ }




	}

	/**
	 * Removes the tapped row and refreshes the list before the server call, so the list does not
	 * wait on the network; the request's reply is not checked.
	 */
	public void Del(View view){
		int position=Integer.parseInt((String)view.getContentDescription());
		try {
			JSONObject json = array.get(position);
			id=json.getString("id");
		} catch (JSONException e) { }
		array.remove(position);
		notifyDataSetChanged();

		// Copied to a final local because the anonymous thread can only capture final or
		// effectively final locals.
		final String delId = id;
		new Thread() {
			@Override
			public void run() {
				String url =  context.getString(R.string.server)+"file/cert.del.jsp";
				// The t timestamp makes each request URL unique.
				url=url+"?uid="+uid+"&id="+delId+"&t="+System.currentTimeMillis();
				String s=myURL.get(url);
				Log.e("--","url:"+url);
			}
		}.start();

	}
	
	
}
