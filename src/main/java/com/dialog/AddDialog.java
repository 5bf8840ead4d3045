/*
 * Shows a full-screen menu dialog whose panel slides up when the dialog is created and offers four
 * actions. Tapping the backdrop or the close icon plays a slide-down animation, and the dialog
 * dismisses only once that animation ends. The say, photo and voice icons each start their own
 * activity with the open transition and dismiss the dialog at once. The video icon only shows a
 * toast and dismisses. The dialog must be built from an Activity, because the constructor casts
 * the context and later code uses it to start activities.
 */
package com.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvinor.qingsu.AddAlbumActivity;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.SayAddActivity;
import com.jalvinor.qingsu.VoiceActivity;

import tools.User;

public class AddDialog  extends SafeDialog implements View.OnClickListener 
{
	Context context = null;
	Activity activity;
	LinearLayout root,add;
	ImageView voice,video,photo,say;
	ImageView close;
	User user;

	/**
	 * Throws ClassCastException if context is not an Activity, since it is cast here at once.
	 */
	public AddDialog(Context context) 
	{
		super(context,R.style.Dialog);
		this.context = context;
		user=new User(context);
		activity=(Activity)context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);

		root=(LinearLayout)findViewById(R.id.root);
		add=(LinearLayout)findViewById(R.id.add);
		close=(ImageView)findViewById(R.id.close);
		say=(ImageView)findViewById(R.id.say);
		photo=(ImageView)findViewById(R.id.photo);
		voice=(ImageView)findViewById(R.id.voice);
		video=(ImageView)findViewById(R.id.video);

		root.setOnClickListener(this);
		close.setOnClickListener(this);
		say.setOnClickListener(this);
		photo.setOnClickListener(this);
		voice.setOnClickListener(this);
		video.setOnClickListener(this);
		// Runs last, so the slide-up starts only after the views and their listeners are bound.
		open();
	}
	public void open() 
	{
		add.setVisibility(View.VISIBLE);
		Animation   animation   =   AnimationUtils.loadAnimation(context, R.anim.page_up);   
		// Fill-after keeps the panel at the animation's end position instead of snapping back to
		// its layout position.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});  
		add.startAnimation(animation);
	}
	public void close()
	{
		add.setVisibility(View.VISIBLE);
		Animation   animation   =   AnimationUtils.loadAnimation(context, R.anim.page_down);   
		animation.setFillAfter(true);
		// Dismissal waits for the slide-down to finish; dismissing here directly would cut the
		// animation off.
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				dismiss();	
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});  
		add.startAnimation(animation);
	}
	@Override
	public void onClick(View v) 
	{
		// Backdrop and close taps animate out through close(), while the launch cases dismiss at
		// once without the slide-down.
		switch (v.getId()) 
		{
		case R.id.root:
		case R.id.add:
		case R.id.close:
			close();
			break;
		case R.id.say:
			context.startActivity(new Intent(context,SayAddActivity.class));	
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			dismiss();
			break;
		case R.id.photo:
			context.startActivity(new Intent(context,AddAlbumActivity.class));	
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			dismiss();
			break;
		case R.id.voice:
			context.startActivity(new Intent(context,VoiceActivity.class));	
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			dismiss();
			break;
		case R.id.video:
			user.Toast("对不起，暂不支持视频录制");
			dismiss();
			break;
		}
	}

}
