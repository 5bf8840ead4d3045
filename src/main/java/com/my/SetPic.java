/*
 * Loads an image from a URL, scales it to 55% of the screen width, and draws markers over it from
 * a JSON array of shapes. LoadPic fetches the bitmap and resizes the view to keep its aspect
 * ratio. If setJsons has supplied an array, it then walks the items one at a time using the shared
 * index cur. Text items are placed after their own layout pass, while oval and rect images are
 * placed at once. Each step advances cur and calls showJson for the next item.
 */
package com.my;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalvinor.qingsu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPic extends RelativeLayout {
    public int Width;
    public int Height;
    int screenWidth;
    public Context context;
    RelativeLayout root;
    ImageView c_pic;
    /**
     * If the array is set before the bitmap arrives, markers are drawn automatically. If it is set
     * later, the caller must call showJsons.
     */
    JSONArray jsons = null;
    /**
     * Index of the item being placed, shared by showJson, addText and addImg.
     */
    int cur = 0;
    /**
     * left and top are fractions of the picture's width and height. They persist between items, so
     * an item without "x" or "y" reuses the previous item's value, starting from these defaults.
     */
    double left = 1.0;
    double top = 1.0;
    /**
     * Both of these are multiplied by the picture width in addImg, and both carry over to the next
     * item the same way as left and top.
     */
    double relWidth = 0.2;
    double relHeight = 0.2;

    public SetPic(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.set_pic, this, true);
        
        root = (RelativeLayout) findViewById(R.id.root);
        c_pic = (ImageView) findViewById(R.id.c_pic);

        jsons = null;
        
        DisplayMetrics dm = getResources().getDisplayMetrics();  
        float density = dm.density;
        screenWidth = dm.widthPixels;
        // Target width for the scaled picture: 594 px on a screen 1080 px wide.
        screenWidth = (int)((double)screenWidth*0.55);  
	}
	
	public void setJsons(JSONArray a){
		jsons = a;
	}
	
    public void LoadPic(String urlpath){
        // The image is loaded as a bitmap into a SimpleTarget so its pixel size is known in
        // onResourceReady. It is cached on disk and in memory.
        Glide.with(context.getApplicationContext()).load(urlpath).asBitmap().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>(){
		    @Override
		    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
		    	Width = resource.getWidth();
		    	Height = resource.getHeight();
        		
		    	// Height is scaled before Width is replaced, so the ratio uses the original width.
		    	// An 800×600 bitmap with screenWidth 594 gives 600*594/800 = 445 in integer
		    	// division, and Width becomes 594.
		    	Height = Height * screenWidth / Width;
		    	Width = screenWidth;
		    	
        		c_pic.setImageBitmap(resource);
        		setSize(c_pic,Width,Height);

                root.setLayoutParams(new RelativeLayout.LayoutParams(Width,Height));
                
                // Marker positions depend on the final Width and Height, so markers are placed
                // only after this point.
                if(jsons != null){
                	showJsons();
                }
        	}
		});
	}
    
    public void showJsons(){
    	if(jsons == null) return;
    	
    	cur = 0;
    	showJson();
    }
    
    /**
     * Runs recursively: each item's handler advances cur and calls back here. Unknown types and
     * JSON errors advance cur directly, and an empty array stops right away through the catch
     * block.
     */
    public void showJson(){
    	try {
			JSONObject json = jsons.getJSONObject(cur);
			String type = json.getString("type");
			
			if(type.equals("text")){
				addText(json);
			}
			
			else if(type.equals("oval")){
				addImg(json,type);
			}
			
			else if(type.equals("rect")){
				addImg(json,type);
			}
			else {
				// Items of any other type are skipped without adding a view.
				cur ++;
				if(cur < jsons.length()){
					showJson();
				}
			}
		} catch (JSONException e) {
			cur ++;
			if(cur < jsons.length()){
				showJson();
			}
		}
    }
    
    public void addText(JSONObject json){
    	String content = "";
    	
    	try {
    		// A missing content field leaves the label empty, but it is still placed.
    		content = json.getString("content");
    	} catch (JSONException e) {
    	}
    	left = json.optDouble("x", left);
    	top = json.optDouble("y", top);
    	
    	final TextView c_text = (TextView) LayoutInflater.from(context).inflate(R.layout.set_pic_text,null);    
    	c_text.setText(content);
    	root.addView(c_text);  
    	
        // The label's height is known only after layout, so positioning waits for the first global
        // layout. The next item starts only after that, which keeps the items in order.
        final ViewTreeObserver vto = c_text.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
		    @Override
		    public void onGlobalLayout() {
		    	int w = c_text.getWidth();
		    	int h = c_text.getHeight();
		    	
                // The listener is removed right away so that later layout passes neither move the
                // label again nor advance cur a second time.
                c_text.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                LayoutParams layoutParams = (LayoutParams)c_text.getLayoutParams();
                layoutParams.leftMargin = (int)((double)Width*left);
                // Subtracting the label height puts its bottom edge on the y point. With Height
                // 445, y 0.5 and h 40, this gives 222.5 - 40, which truncates to 182.
                layoutParams.topMargin = (int)((double)Height*top-h);
                
        		c_text.setLayoutParams(layoutParams);  
        		
        		cur ++;
        		if(cur < jsons.length()){
        			showJson();
        		}
        	}
		});
    }
    
    public void addImg(JSONObject json,String type){
    	left = json.optDouble("x", left);
    	top = json.optDouble("y", top);
    	relWidth = json.optDouble("w", relWidth);
    	relHeight = json.optDouble("h", relHeight);
    	
    	ImageView img = new ImageView(context);
    	
    	if(type.equals("rect")) img.setImageResource(R.drawable.set_rect);
    	if(type.equals("oval")) img.setImageResource(R.drawable.set_oval);
    	
    	root.addView(img);  
    	
        // root is a RelativeLayout, so addView has given img RelativeLayout params; those are what
        // this cast reads.
        LayoutParams layoutParams = (LayoutParams)img.getLayoutParams();
        layoutParams.leftMargin = (int)((double)Width*left);
        layoutParams.topMargin = (int)((double)Height*top);
        
        layoutParams.width = (int)((double)Width*relWidth);
        // Height is also taken from Width, so w and h are both fractions of the picture width.
        // With w = h = 0.2 on a width of 594, the marker is a 118×118 square.
        layoutParams.height = (int)((double)Width*relHeight);
        
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        
		img.setLayoutParams(layoutParams);  
		
		cur ++;
		if(cur < jsons.length()){
			showJson();
		}
    }

	public void setSize(View v,int w,int h){
        LayoutParams linp = (LayoutParams)v.getLayoutParams();
        linp.width = w;
        linp.height = h;
		v.setLayoutParams(linp);
	}
    
    public int dip2px(float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale+0.5f);
	}
}
