/*
 * Shows a row of single-choice date-range chips. onCreate builds the chips from a fixed list, and
 * the shared click listener keeps exactly one chip checked and toasts the tag of the chip that was
 * tapped.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.my.FlowLayout;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyTitle;
import com.my.TopicView;

import tools.MyToast;
import tools.User;

public class DateActivity extends MyActivity
{
	Context context;
	
	MyTitle title;
	FlowLayout flow;
	MyEditText c_name;

	String response;
	String sid;
	String uid;
	String type;
	
	static final int GET=1;
	static final int ADD=2;
	User user;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date);
		context=this;
		user = new User(this);  
		sid=user.getSID();
		uid=user.getUID2();
		
		title=(MyTitle) findViewById(R.id.title);
		flow=(FlowLayout) findViewById(R.id.flow);
		c_name=(MyEditText) findViewById(R.id.c_name);

		// Each entry is "label,tag" and entries are separated by "|", which has to be escaped
		// because split takes a regex; "近3天,3d" gives the label 近3天 and the tag 3d.
		String plates="今天,today|近3天,3d|近1周,week|近一月,month";
		String [] plate=plates.split("\\|");
		for(int i=0;i<plate.length;i++)
		{
			String [] item=plate[i].split(",");
			TopicView topic=new TopicView(context, "my", item[0]);
			topic.setTag(item[1]);
			flow.addView(topic);
			topic.setOnClickListener(clickListener);
		}
	}
	
    /**
     * Holds the chip that is currently checked, so the next click can uncheck it first.
     */
    public TopicView cur=null;
    View.OnClickListener clickListener=new View.OnClickListener()
    { public void onClick(View v) 
	  {
		    if(cur!=null)
    		{
    			cur.setChecked(false);
    		}
    		TopicView topic=(TopicView) v;
    		cur=topic;
    		topic.setChecked(true);
    		String type=v.getTag().toString();
    		MyToast.show(context, type);
	  }
	};
	
	public void onClick(View v)
	{
		v.getId();
	}

}
