/*
 * Shows a two-voice playback screen. onCreate links two CopyPlayer views so the first hands off to
 * the second. getInfo then fetches a JSON list on a background thread and stores the text in
 * response. The handler brings control back to the main thread, where getInfo2 fills in the title,
 * the two avatars and both players' audio URLs. Tapping the cover starts the first player, and the
 * button runs a permission check whose grant opens a photo picker. Small and Large load an image
 * in two passes, swapping in a larger variant once the small one arrives.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zaldenex.CopyPlayer;
import com.my.Load;
import com.my.MyActivity;
import com.bramerel.PhotoPermission;
import com.photoview.PhotoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.BarUtils;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class CopyActivity extends MyActivity {
	
	Context context;
	PhotoPermission photoPermission;
	User user;
	View title_status_bar;
	View c_cover;
	
	ImageView c_head;
	ImageView c_head2;
	CopyPlayer player;
	CopyPlayer player2;
	TextView c_title;
	
	String voice="http://audio-one.example/sample-1.wav";
	String voice2="http://audio-two.example/sample-2.wav";

	String url="";
	String response="";
	
	final static int ERROR=-1;
	final static int INFO=1;
	
	/**
	 * Created while the activity is built on the main thread, so messages sent from the worker in
	 * getInfo are handled here, where views may be touched.
	 */
	Handler handler=new Handler(){
		@Override
        public void handleMessage(Message msg){
			switch (msg.what) {
			case ERROR:
				user.NetError();
				break;
			case INFO:
				getInfo2();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy);
		BarUtils.setBarTransparent(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		context=this;
		user=new User(this);
		title_status_bar=findViewById(R.id.title_status_bar);
		
		c_cover=findViewById(R.id.c_cover);

		// The bar is transparent and the window full screen, so this spacer is sized to the system
		// status bar height to keep content from sitting under it.
		setStatusBarHeight(getStatusBarHeight(context));
		c_head=(ImageView)findViewById (R.id.c_head);
		c_head2=(ImageView)findViewById (R.id.c_head2);
		player=(CopyPlayer)findViewById (R.id.player);
		player2=(CopyPlayer)findViewById (R.id.player2);
		c_title=(TextView)findViewById (R.id.c_title);
		
		// Linking player2 makes the first clip's completion start the second clip. The cover is
		// hidden once playback begins.
		player.setPlayer2(player2);
		player.setCover(c_cover);

		photoPermission = new PhotoPermission(context);
		// This listener runs only when permission is granted, and then opens the picker through
		// head.
		photoPermission.setPermitListener(new PhotoPermission.PermitListener() {
			@Override
			public void Permit() {
				head();
			}
		});
		
		String id=user.Request("id");
		// The current time in milliseconds is appended so that each request URL differs.
		url=getString(R.string.server)+"dub/copy.list.jsp?id="+id+"&t="+System.currentTimeMillis();
		
		getInfo();
	}
	public void getInfo(){
		Load.show(context);
		new Thread(){
			public void run(){
				// The worker writes response before posting INFO, so getInfo2 reads the finished
				// text. A result equal to "error" is handled as a network failure.
				response=myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(ERROR);
				}else{
					handler.sendEmptyMessage(INFO);
				}
			};
		}.start();
	}
	public void getInfo2(){
		Load.close();
		// Only the first array element is read. getString throws when a key is absent, so head,
		// head2, nick, nick2, voice, voice2 and title must all be present; otherwise a toast shows
		// the exception text and no view is filled.
		try{
			JSONArray jsonArray=new JSONArray(response);
			JSONObject jsonObject = jsonArray.getJSONObject(0);

			String head=jsonObject.getString("head");
			String head2=jsonObject.getString("head2");
			jsonObject.getString("nick");
			jsonObject.getString("nick2");
			String voice=jsonObject.getString("voice");
			String voice2=jsonObject.getString("voice2");
			String title=jsonObject.getString("title");
			
			c_cover.setVisibility(View.VISIBLE);
			
			c_title.setText(title);
			Glide.with(context.getApplicationContext()).load(head).placeholder(R.drawable.empty_circle).into(c_head);
			Glide.with(context.getApplicationContext()).load(head2).placeholder(R.drawable.empty_circle).into(c_head2);

			// setURL prepares each clip right away, so each player can show its duration before
			// anything plays.
			player.setURL(voice);
			player2.setURL(voice2);

		}catch(JSONException e){
			MyToast.show2(context, e.toString());
		}
	}
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.button:
			photoPermission.checkPermissions();
			break;
		case R.id.c_cover:
			player.click();;
			break;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 2 goes to the permission helper; every code still reaches the
		// superclass.
		if(requestCode==2)photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	public void head(){
		Intent intent=new Intent(context,PhotosActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("act", "cut");
		bundle.putString("type", "head");
		intent.putExtras(bundle);
		startActivityForResult(intent,100);
	}
	public void Loading(ImageView icon){
		icon.setVisibility(View.VISIBLE);
		Animation circle_anim=AnimationUtils.loadAnimation(context, R.anim.round_loading);
		// A linear interpolator keeps the spin at a constant speed instead of easing in and out.
		circle_anim.setInterpolator(new LinearInterpolator());
		icon.startAnimation(circle_anim);
		circle_anim.startNow();
	}
	public void Small(String url,PhotoView photo_view,ImageView loading){
		// Only URLs containing "http" get the spinner and the second, larger pass. Other sources
		// are shown once, with the spinner hidden.
		if(url.indexOf("http")!=-1){
			Loading(loading);
		}else{
			loading.setVisibility(View.GONE);
		}
		Glide.with(context)
		.load(url)
		.asBitmap()
		.into(new SimpleTarget<Bitmap>(){
			@Override
			public void onResourceReady(Bitmap resource,GlideAnimation<? super Bitmap> glideAnimation) {
				photo_view.setImageBitmap(resource);
				if(url.indexOf("http")!=-1){
					Large(url,photo_view,loading);
				}
			}
		});
	}
	public void Large(String url,PhotoView photo_view,ImageView loading){
		// Every "small" in the URL becomes "large", so ".../small/a.jpg" loads ".../large/a.jpg".
		// The spinner stops only when this larger bitmap arrives.
		Glide.with(context)
		.load(url.replaceAll("small", "large"))
		.asBitmap()
		.into(new SimpleTarget<Bitmap>(){
			@Override
			public void onResourceReady(Bitmap resource,GlideAnimation<? super Bitmap> glideAnimation) {
				photo_view.setImageBitmap(resource);
				loading.clearAnimation();
				loading.setVisibility(View.GONE);
			}
	    });
	}
	public int dip2px(float dipValue){ 
	    final float scale=context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.75 gives
	    // 17.5 + 0.5 = 18.
	    return (int)(dipValue*scale+0.5f);
	}
	public void setStatusBarHeight(int height){
		title_status_bar.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams localLayoutParams =title_status_bar.getLayoutParams();
		localLayoutParams.height=height;
		title_status_bar.setLayoutParams(localLayoutParams);
	}
	public int getStatusBarHeight(Context paramContext){
		Resources localResources=paramContext.getResources();
		// Looks up the platform's "status_bar_height" dimension by name in the android package and
		// returns it in pixels.
		return localResources.getDimensionPixelSize(localResources.getIdentifier("status_bar_height", "dimen", "android"));
	}
	@Override
	public void onDestroy(){
		// Stopping both players ends their sound and their countdown timers when the screen
		// closes.
		player.Stop();
		player2.Stop();
		super.onDestroy();
	}
	
}
