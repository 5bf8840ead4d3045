/*
 * Sets the gift_send layout and creates a User bound to this activity when it is created.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.my.MyActivity;

import tools.User;

public class GiftSendActivity extends MyActivity
{
	static final int GET=1;
	Context context;
	User user;
	String response="";
	String uid="";
	String url="";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_send);
		context=this;
		user=new User(this);
	}

	public void onClick(View view)
	{
		view.getId();
	}

}
