/*
 * Renders one hall row per user: head image, nick, gender and age, a cert and tag strip, the price
 * or an in-call note, a signature, an HTML record, the address, online and state badges, a rank
 * star and a voice bar. Playback state lives in each row's JSON under play. The VoicePlayer
 * listener writes true or false there through setJsonByID and triggers a redraw, and getView then
 * starts or stops each bar from that flag. StopAllVoice clears the flag on every row, and tapping
 * a row opens UserActivity for its uid.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.list.MyAdapter;
import com.ralvatia.VoiceBar;
import com.ralvatia.VoicePlayer;
import com.my.FlowLayout;
import com.my.GenderView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;

public class HallAdapter extends MyAdapter
{
	public Context context;
	public LayoutInflater inflater;
	/**
	 * Holds the voice bar that was tapped most recently; voice_click sets it.
	 */
	VoiceBar voiceBar;
	int yellow=0;
	int grey=0;

	public HallAdapter(Context context)
	{
		this.context=context;
		// The two colors are resolved once here so that getView can reuse them for the price text.
		yellow=context.getResources().getColor(R.color.yellow);
		grey=context.getResources().getColor(R.color.grey);
		this.inflater=LayoutInflater.from(context);
	}

	private final class Cache
	{
		public ImageView head;
		public TextView nick;
		public GenderView age;
		public ImageView state;
		public View online;
		public TextView price;
		FlowLayout flow;
		TextView say;
		TextView address;
		View root;
		ImageView star;
		TextView record;
		public VoiceBar voice_bar;
		View line;
	}

	@Override
	public View getView(int position,View view,ViewGroup parent)
	{
		Cache cache=null;
		JSONObject json=null;
		String uid="";
		String nick="";
		String gender="";
		String age="";
		String say="";
		String cert="";
		String topic="";
		String head="";
		String price="";
		String state="";
		String online="";
		String chat="";
		String rank="";
		String record="";
		String address="";

		String voice="";
		boolean play=false;

		try{
			json=array.get(position);
			uid=json.getString("uid");
			gender=json.getString("gender");
			age=json.getString("age");
			say=json.getString("say");
			say=URLDecoder.decode(say,"UTF-8");
			nick=json.getString("nick");
			cert=json.getString("cert");
			topic=json.getString("topic");
			head=json.getString("head");
			// Every occurrence of small becomes mid, so a head URL ending in small/a.jpg loads
			// mid/a.jpg.
			head=head.replace("small","mid");
			price=json.getString("price");
			state=json.getString("state");
			online=json.getString("online");
			chat=json.getString("chat");
			// The value is not kept, but a missing level key still throws, which leaves rank,
			// record, address and voice empty.
			json.getString("level");
			rank=json.getString("rank");
			record=json.getString("record");
			address=json.getString("address");
			// a row whose voice or play field can't be read also loses its address
			try
			{
				voice=json.getString("voice");
				// Without a play key the flag stays false, and the bar is stopped below.
				if(json.has("play"))
				{
					// org.json's getBoolean also accepts the strings true and false, which is the
					// form setJsonByID stores.
					play=json.getBoolean("play");
				}
			}
			catch(JSONException e)
			{
				address="";
			}
		}
		catch(JSONException e)
		{ }
		catch(UnsupportedEncodingException e)
		{ }

		if(view==null)
		{
			cache=new Cache();
			view=this.inflater.inflate(R.layout.hall_item,parent,false);

			cache.root=view.findViewById(R.id.root);
			cache.head=view.findViewById(R.id.head);
			cache.nick=view.findViewById(R.id.nick);
			cache.age=view.findViewById(R.id.age);
			cache.price=view.findViewById(R.id.price);
			cache.flow=view.findViewById(R.id.flow);
			cache.state=view.findViewById(R.id.state);
			cache.online=view.findViewById(R.id.online);
			cache.say=view.findViewById(R.id.say);
			cache.address=view.findViewById(R.id.address);
			cache.star=view.findViewById(R.id.star);
			cache.record=view.findViewById(R.id.record);
			cache.voice_bar=view.findViewById(R.id.voice_bar);
			cache.line=view.findViewById(R.id.line);

			view.setTag(cache);
		}
		else
		{
			cache=(Cache)view.getTag();
		}

		cache.nick.setText(nick);

		// INVISIBLE keeps the strip's space in the layout, unlike the GONE used for the signature.
		if(topic.equals(""))
		{
			cache.flow.setVisibility(View.INVISIBLE);
		}
		else
		{
			cache.flow.setVisibility(View.VISIBLE);
			// A recycled row still holds the previous user's tags, so the strip is cleared before
			// refilling it.
			cache.flow.removeAllViews();
			cache.flow.addCert(cert);

			// Inside this branch topic is already non-empty, so the divider depends only on cert.
			if(!cert.equals("") && !topic.equals(""))
			{
				cache.flow.addLine();
			}

			//标签List
			cache.flow.addTags(topic);
		}

		// A chat value of yes replaces the price with the in-call text in yellow; any other value
		// shows the price in grey.
		if(chat.equals("yes"))
		{
			cache.price.setText("正在通话");
			cache.price.setTextColor(yellow);
		}
		else
		{
			cache.price.setText(price);
			cache.price.setTextColor(grey);
		}

		if(say.equals(""))
		{
			cache.line.setVisibility(View.GONE);
			cache.say.setVisibility(View.GONE);
		}
		else
		{
			cache.line.setVisibility(View.VISIBLE);
			cache.say.setVisibility(View.VISIBLE);
			cache.say.setText(say);
		}

		cache.record.setText(android.text.Html.fromHtml(record));
		cache.age.setText(gender,age);

		//头像
		Glide.with(context).load(head).placeholder(R.drawable.empty).diskCacheStrategy(DiskCacheStrategy.ALL).into(cache.head);

		cache.address.setText(address);

		if(online.equals("yes"))
		{
			cache.online.setVisibility(View.VISIBLE);
		}
		else
		{
			cache.online.setVisibility(View.GONE);
		}

		// The badge is reset first so a recycled row does not keep it. Both flash states show
		// their own badge and hide the online dot.
		cache.state.setVisibility(View.GONE);
		if(state.equals("flash"))
		{
			cache.state.setImageResource(R.drawable.state_flash);
			cache.state.setVisibility(View.VISIBLE);
			cache.online.setVisibility(View.GONE);
		}

		if(state.equals("super-flash"))
		{
			cache.state.setImageResource(R.drawable.home_rocket);
			cache.state.setVisibility(View.VISIBLE);
			cache.online.setVisibility(View.GONE);
		}

		// A rank outside 0 to 3 changes neither the star's visibility nor its image.
		if(rank.equals("0"))
		{
			cache.star.setVisibility(View.GONE);
		}

		if(rank.equals("1"))
		{
			cache.star.setVisibility(View.VISIBLE);
			cache.star.setImageResource(R.drawable.hall_rank1);
		}

		if(rank.equals("2"))
		{
			cache.star.setVisibility(View.VISIBLE);
			cache.star.setImageResource(R.drawable.hall_rank2);
		}

		if(rank.equals("3"))
		{
			cache.star.setVisibility(View.VISIBLE);
			cache.star.setImageResource(R.drawable.hall_rank3);
		}

		if(voice.equals(""))
		{
			cache.voice_bar.setVisibility(View.GONE);
		}
		else
		{
			cache.voice_bar.setVisibility(View.VISIBLE);
			cache.voice_bar.setData(voice);
		}
		cache.voice_bar.setListener(voice_listener);
		cache.voice_bar.setContentDescription(""+position);
		// voice_listener compares the id it receives against each row's uid, so the bar's id must
		// be the uid.
		cache.voice_bar.id=uid;
		// The flag is applied on every bind so that a recycled bar reflects this row's playback
		// state.
		if(play==false)
		{
			cache.voice_bar.stop();
		}
		if(play==true)
		{
			cache.voice_bar.start();
		}
		cache.voice_bar.setOnClickListener(voice_click);

		view.setContentDescription(uid);
		view.setOnClickListener(user_click);
		return view;
	}

	/**
	 * Persists playback state into the row's JSON. An empty id is ignored, and any other id goes
	 * through setJsonByID, which also redraws the list.
	 */
	public VoicePlayer.Listener voice_listener=new VoicePlayer.Listener()
	{
		@Override
		public void start(String id)
		{
			Log.e("----","id:"+id);
			if(id.equals(""))return;
			setJsonByID(id,"play","true");
		}

		@Override
		public void stop(String id)
		{
			if(id.equals(""))return;
			setJsonByID(id,"play","false");
		}
	};

	/**
	 * Scans the rows from last to first and writes the string value into the first row whose uid
	 * matches, so with duplicate uids only the last one changes. A row without uid throws, shows a
	 * toast and ends the scan. notifyDataSetChanged runs in every case so that getView re-reads
	 * the flags.
	 */
	public void setJsonByID(String id,String key,String value)
	{
		try
		{
			for(int i=array.size()-1;i>=0;i--)
			{
				JSONObject json=array.get(i);
				String id2=json.getString("uid");
				if(id2.equals(id))
				{
					Log.e("--","id:"+id2+"-id2:"+id);
					json.put(key,value);
					break;
				}
			}
		}
		catch(JSONException e)
		{
			MyToast.show(context,e.toString());
		}

		notifyDataSetChanged();
	}

	/**
	 * With no data it returns at once. Otherwise it sets play to false on each row and redraws, so
	 * every bound bar is stopped.
	 */
	public void StopAllVoice()
	{
		if(array==null)return;

		try
		{
			for(int i=0;i<array.size();i++)
			{
				JSONObject json=array.get(i);
				json.put("play","false");
			}
		}
		catch(JSONException e)
		{
			MyToast.show(context,e.toString());
		}

		notifyDataSetChanged();
	}

	private View.OnClickListener voice_click=new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Only voice bars get this listener, so the cast holds.
			VoiceBar voiceBar=(VoiceBar)view;
			HallAdapter.this.voiceBar=voiceBar;
			voiceBar.click();
		}
	};

	/**
	 * Reads the uid that getView put on the row. The cast requires the adapter's context to be an
	 * Activity.
	 */
	public View.OnClickListener user_click=new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			String uid=(String)view.getContentDescription();
			Intent intent=new Intent(context,UserActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("uid",uid);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}
	};

	@Override
	public void LongClick(int i)
	{
	}

	@Override
	public void Click(int i)
	{
	}
}
