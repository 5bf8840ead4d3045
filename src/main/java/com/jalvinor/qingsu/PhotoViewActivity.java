/*
 * Shows a swipeable full-screen gallery of the Pic list passed in the launching intent's "pics"
 * extra, with one PhotoView page per picture and a row of dot radio buttons kept in step with the
 * selected page. Each page first loads a small variant of the picture's URL through Small. For
 * remote URLs, Small then chains to Large, which swaps in the large variant and stops the spinner.
 * When the "type" request value is "head", a button is shown that goes through PhotoPermission and
 * then opens PhotosActivity in crop mode. Its result reloads the first page's image from the
 * returned path.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.my.MyActivity;
import com.bramerel.PhotoPermission;
import com.bramerel.Pic;
import com.photoview.PhotoView;

import java.io.File;
import java.util.List;

import tools.BarUtils;
import tools.MyToast;
import tools.User;

public class PhotoViewActivity extends MyActivity {
	/**
	 * photoView1 holds the PhotoView of page 0 once instantiateItem has built it; onActivityResult
	 * loads the newly returned picture into it.
	 */
	PhotoView photoView1,photo_view;	
	ViewPager viewPager;
	Context context;
	ImageView loading;
	TextView button;
	User user;
	PicPagerAdapter adapter;
	List<Pic> pics;
	RadioGroup radios;	
	View title_status_bar;
	PhotoPermission photoPermission;
	/**
	 * Starts empty and is reset to empty when the request value is null, so the equals check below
	 * never sees null.
	 */
	String type="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.photo_view);
		BarUtils.setBarTransparent(this);	
		// The full-screen flag hides the status bar; title_status_bar is later sized to the status
		// bar height.
		getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context=this;
        user=new User(this);
        button=(TextView)findViewById(R.id.button);
        type=user.Request("type");
        if (type==null){
			type="";
		}
		if (type.equals("head")){
			button.setVisibility(View.VISIBLE);
		}
        Intent it=getIntent();
        Bundle bundle=it.getExtras();
        // The launching intent must carry extras with a List<Pic> under "pics"; getExtras()
        // returns null when there are none, and a missing list fails later at pics.size().
        pics=(List<Pic>) bundle.get("pics");
        
        title_status_bar = findViewById(R.id.title_status_bar);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        radios = (RadioGroup)findViewById(R.id.radios);
        
        // A limit of 2 is set while the adapter is attached and the start page chosen, then
        // lowered to 1 below, so afterwards only one page on each side stays built.
        viewPager.setOffscreenPageLimit(2);
        adapter = new PicPagerAdapter();
        viewPager.setAdapter(adapter);    
        adapter.notifyDataSetChanged(); //刷新
        
        String cur=user.Request("cur");
        if (cur==null){cur="0";}
        // "cur" is the start page index; a missing value means page 0, and a non-numeric value
        // throws NumberFormatException.
        int cu=Integer.parseInt(cur);
        viewPager.setCurrentItem(cu);
        viewPager.setOffscreenPageLimit(1); 		
        
        // 6 dp dots with half that as left and right margin; at density 2.0 this gives 12 px dots
        // with 6 px on each side, so neighbours sit 12 px apart.
        int px=dip2px(6);
        RadioGroup.LayoutParams urllp=new RadioGroup.LayoutParams(px,px);
		urllp.setMargins(px/2, 0, px/2, 0); 
        for(int i=0;i<pics.size();i++){  
            RadioButton radio=new RadioButton(context);  
            radio.setBackgroundResource(R.drawable.photo_view_radio);
            radio.setButtonDrawable(null);
            radios.addView(radio,urllp);
            // Only the start page's dot is checked here; RadioGroup keeps a single RadioButton
            // checked when the page listener checks another.
            if (i==cu) radio.setChecked(true); 
        }
        
		// The dot row is shown only for 2 to 6 pictures; with one picture or more than six it is
		// hidden, though the dots still exist and the page listener still updates them.
		if (pics.size()>1 && pics.size()<=6){

		}else{
			radios.setVisibility(View.GONE);
		}
        initPageChange();
		setStatusBarHeight(getStatusBarHeight(context));
	
		photoPermission = new PhotoPermission(context);
		// Permit is wired to head(), so the button's checkPermissions call reaches the picker
		// through PhotoPermission's listener rather than directly.
		PhotoPermission.PermitListener listener =new PhotoPermission.PermitListener(){
			public void Permit(){
				head();
			}
		};
		photoPermission.setPermitListener(listener);	
          
    }
    
    public void onClick(View v){
		switch (v.getId()){ 
		case R.id.back:
			finish();
			break;
		case R.id.button:
			photoPermission.checkPermissions();
			break;
		}
    }
    /**
     * Opens PhotosActivity with act "cut" and type "head" under request code 100; onActivityResult
     * acts only on result code 101 for that request.
     */
    public void head(){
		Intent it=new Intent(context,PhotosActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("act", "cut");
		bundle.putString("type", "head");
		it.putExtras(bundle);
		startActivityForResult(it,100);  
	}

  	
  	/**
  	 * Pages are inflated fresh in instantiateItem and removed in destroyItem, and the inflated
  	 * view itself is the page key, so isViewFromObject is an identity check.
  	 */
  	public class PicPagerAdapter extends PagerAdapter{
	    @Override  
	    public int getCount() {  
	        return pics.size();  
	    }  
	  
	  
	    @Override  
	    public void destroyItem(View arg0, int arg1, Object arg2) {  
	        ((ViewPager)arg0).removeView((View)arg2);  
	    }  
	  

		public Object instantiateItem(ViewGroup container, final int position) {
			View view = getLayoutInflater().inflate(R.layout.photo_view_page, null);			
			final PhotoView photo_view=(PhotoView) view.findViewById(R.id.photo_view);	
			photo_view.enable();
			photo_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Only page 0's view is remembered; if page 0 is built again, the new view replaces
			// it.
			if (position==0){
				photoView1=photo_view;
			}

			final ImageView loading= (ImageView) view.findViewById(R.id.loading);
			Pic pic=pics.get(position);
			String url=pic.url;
			// The query string is stripped before size markers are swapped, e.g. "a_mid.jpg?v=3"
			// becomes "a_mid.jpg", giving the loading URL "a_small.jpg".
			int queryStart=url.indexOf("?");
			if (queryStart!=-1){
				url=url.substring(0, queryStart);
			}		
			String webRequestUrl=url.replaceAll("_mid", "_large");	
			String loadingUrl=url.replaceAll("_mid", "_small");

			new Thread ( new Runnable(){
				public void run(){					
				}
			}).start();
        
			Small(loadingUrl,photo_view,loading);

			((ViewPager)container).addView(view);
			return view; 
		}
    

	    @Override  
	    public boolean isViewFromObject(View arg0, Object arg1) {  
	        return arg0 == arg1;  
	    }
	}
    /**
     * Shows the spinner view and turns it with round_loading at constant speed; Large clears this
     * animation once the large image arrives.
     */
    public void Loading(ImageView e){
		e.setVisibility(View.VISIBLE);
		Animation operatingAnim = AnimationUtils.loadAnimation(context,R.anim.round_loading);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		e.startAnimation(operatingAnim);
		operatingAnim.startNow();
    } 
    
    /**
     * A URL containing "http" anywhere counts as remote: the spinner runs and the large variant is
     * fetched after the small one. Otherwise, such as for a local path, the spinner is hidden and
     * the small load is the final image.
     */
    public void Small(final String url,final PhotoView photo_view,final ImageView loading){
					
		if (url.indexOf("http")!=-1){
			Loading(loading);
		}else{
			loading.setVisibility(View.GONE);
		}			
          
		Glide.with(context).load(url).asBitmap().into( new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) { 
					photo_view.setImageBitmap( resource);

					if (url.indexOf("http")!=-1){
						Large(url,photo_view,loading);
					}
				}
          	});      
    }
    
    public void Large(String url,final PhotoView photo_view,final ImageView loading){	
		// Every "small" in the URL becomes "large", so "a_small.jpg" turns into "a_large.jpg".
		// Only onResourceReady is overridden, so if this load never succeeds, the small image
		// stays and the spinner keeps turning.
		Glide.with(context).load(url.replaceAll("small", "large")).asBitmap().into( new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) { 
				
				photo_view.setImageBitmap(resource );	
				loading.clearAnimation();
				loading.setVisibility(View.GONE);
			}

          });
    } 
    
  	/**
  	 * Adds 0.5 before truncating to round to the nearest pixel: 6 dp at density 1.5 gives 9.0+0.5
  	 * → 9, and at 2.75 it gives 16.5+0.5 → 17.
  	 */
  	public int dip2px(float dpValue) { 
	    final float scale = context.getResources().getDisplayMetrics().density; 
	    return (int)(dpValue * scale + 0.5f); 
	}
	
    public void initPageChange(){  
        // Each selected page checks the radio at the same index, which relies on onCreate adding
        // exactly one radio per picture.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
            int oldPagerPos = 0;  
            @Override  
            public void onPageSelected(int pos) {  //viewPager选中页变化时,底部选项同步变化
                oldPagerPos = pos; 
                ((RadioButton)radios.getChildAt(pos)).setChecked(true); 
            }

            @Override  
            public void onPageScrollStateChanged(int arg0) {   
            }  
            @Override  
            public void onPageScrolled(int arg0, float arg1, int arg2) {            
            }  
        }); 
    }  
	public void setStatusBarHeight(int statusBarHeight){
		// The spacer is made visible and given the status bar height in pixels, filling the area
		// the transparent bar would cover.
		title_status_bar.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp=title_status_bar.getLayoutParams();
		lp.height=statusBarHeight;
		title_status_bar.setLayoutParams(lp);
	}
	public int getStatusBarHeight(Context context) {
	    int result = 0;
	    Resources resources = context.getResources();
	    // Looks up the platform's status_bar_height dimension by name in the "android" package and
	    // returns it in pixels.
	    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
	    result = resources.getDimensionPixelSize(resourceId);
	    return result;
	}  
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a 101 result for request 100 is handled, and null data returns before super is
		// reached.
		if (requestCode==100 && resultCode==101){
			if (data==null) return;
			String pic=data.getExtras().getString("pic");	
			MyToast.show(context, "上传成功");
			if (photoView1!=null){
				// Memory and disk caches are skipped, so the file at the returned path is read
				// fresh even if an image for that path was cached.
				Glide.with(context).load(pic).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(photoView1);
			}
			
			File file=new File(pic);
			if (!file.exists()){
				
			}
		}
        super.onActivityResult(requestCode,resultCode,data);
    }
	@Override  
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {  
        // Only request code 2 is passed on to PhotoPermission; every code still reaches super.
        switch (requestCode) {  
		case 2:
			photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;		
        }  
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);  
    }


}
