/*
 * Plays the audio at the URL passed in by the caller, handing it to the MyVoice view with a fixed
 * length of 100.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;

import com.list.MyScrollView;
import com.my.MyActivity;
import com.almefen.MyVoice;

import tools.User;

public class PlayActivity extends MyActivity
{
	Context context;
	
	MyScrollView scrollview;
	User user;
	MyVoice c_voice;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
			
		context = this;
		
		//user
		user = new User(this);
		
		//view
		c_voice = (MyVoice) findViewById(R.id.c_voice);
		
		String url = user.Request("url");
		int length = 100;
		c_voice.init(url,length);
	}
}
