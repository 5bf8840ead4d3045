/*
 * A voice message row widget built from the voice_player layout: a play icon, a waveform row of
 * Line bars, a time label, a position cursor and a lock overlay. setData sizes the root width by
 * the clip length and calls addWaves, which derives the waveform width and bar count, resamples
 * and rescales the level list through SimpleDbs, and adds one Line per bar with a height taken
 * from getDB. play, setRate and setPos move the cursor by its left margin and shade the bars:
 * those already passed are opaque, the bar at the cursor is partly opaque, and the rest are at
 * 0.5. The View* methods swap the icon and start or clear the loading animation. setData must run
 * before any position call, because width_wavs and width_line are set only in addWaves.
 */
package com.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import java.util.ArrayList;

public class PlayView extends LinearLayout {

	public PlayView(Context context)
	{
		super(context); 
		init(context);
	}
	public PlayView (Context context,AttributeSet attrs ) 
	{
		super( context, attrs ); 
		init(context);
	}
	public int width_root,width_wavs,width_icon,width_time;
	int width_line,height;
	
	public void init(Context context)
	{   
		this.context = context;
		
		voicePlayer = this;
		LayoutInflater.from(context).inflate(R.layout.voice_player, this, true);
		  
			
		
		root = findViewById(R.id.root);
		c_icon_div = findViewById(R.id.c_icon_div);
		c_icon = (ImageView) findViewById(R.id.c_icon);
		c_wavs_div = findViewById(R.id.c_waves_div); 
		c_wavs = (LinearLayout) findViewById(R.id.c_waves); 
		c_time = (TextView) findViewById(R.id.c_time);
		c_pos = findViewById(R.id.c_pos);  
		c_lock = findViewById(R.id.c_lock);  
	}
	public void Lock()
	{
		c_wavs.setVisibility(View.GONE);
		c_lock.setVisibility(View.VISIBLE);
	}
	public void UnLock()
	{
		c_wavs.setVisibility(View.VISIBLE);
		c_lock.setVisibility(View.GONE);
	}
	public void play(int duration,int pos)
	{
		 
		// pos and duration must be in the same unit, and duration must not be zero; the
		// multiplication is done first in ints. For example, pos 2500, duration 10000 and
		// width_wavs 200 give a margin of 50 px.
		setPos(pos*width_wavs/duration); 
		c_pos.setVisibility(View.VISIBLE); 
	}
	public void setRate(float rate)
	{ 
		setPos((int) (rate*width_wavs)  );
		// A rate of 0 hides the cursor instead of showing it at the start.
		if(rate==0)c_pos.setVisibility(View.INVISIBLE); 
		else c_pos.setVisibility(View.VISIBLE); 
	}
	public void setPos(int marginLeft)
	{ 
		RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) c_pos.getLayoutParams();  
		vlp.leftMargin = marginLeft;
		c_pos.setLayoutParams(vlp);
		
		
		 
		float p = marginLeft;
		
		// Each bar takes 2 * width_line (its left margin plus its width), so a is how many bars
		// the cursor has reached, rounded. With width_line 6 and p 24: (4 + 0.5) / 2 = 2.25, so a
		// = 2.
		int a =  (int) ((p/width_line+0.5)/2);  
		
		a = (int) ((p/width_line+0.5)/2);
		 
		
		int count = c_wavs.getChildCount(); 
		for(int i=0;i<count;i++)
		{
			
			// The cast relies on addWaves adding only Line children.
			Line line = (Line)c_wavs.getChildAt(i); 
			if(i<=a-1)
			{
				if(i<a-1)
				line.setAlpha(1);
				
				if(i==a-1)
				{
					// Partial opacity of the bar under the cursor. With width_line 6, p 24 gives f
					// = 4 - 4 + 0.5 = 0.5, and p 27 gives 1.0, so the bar brightens as the cursor
					// crosses it.
					float f = p/width_line - (2.f*i+2.f) + 0.5f;
					
					// Clamped to the range 0.5 to 1, matching the alpha of unplayed and played
					// bars.
					if(f<=0.5)f = 0.5f;
					if(f>=1)f = 1;
					line.setAlpha(f);
					
					 
					log("a="+f);
				}
			}
			else line.setAlpha(0.5f); 
			
			
			
			
		}
		
		 
	}
	
	View root;
	ImageView c_icon;
	View c_icon_div,c_wavs_div;
	LinearLayout c_wavs; 
	TextView c_time; 
	View c_pos,c_lock;
	
		 
	public View comment_view;
	
	
	public Context context;
	PlayView voicePlayer;
	
	 
	 
	 
	public void setData(String url,int second,ArrayList<Integer> dbs,int max_width)
	{  
		this.max_width = max_width;
		
		int min_width = dip2px(90);
		// Width grows linearly from 90 dp to max_width over 60 seconds. For example, a min of 270
		// px, a max of 900 px and 20 s give 270 + 630 * 20 / 60 = 480 px. Longer clips are capped
		// at the line below.
		max_width = min_width + (this.max_width-min_width)*second/60;
		int mw = this.max_width;
		
		 if(max_width>mw)max_width = mw;
		 
		 
		this.url = url;
		
		
		 
		this.dbs = dbs;
		this.second = second; 
		// width_root is read by addWaves, so it has to be set before that call.
		root.getLayoutParams().width = max_width;
		width_root = max_width;
		
		addWaves();
		
		c_time.setText(second+"″");
	}
	
 
	public void stop()
	{
		state = stop; 
		c_icon.setImageResource(R.drawable.voice_player_start);
		
		setPos(0);
		c_pos.setVisibility(View.INVISIBLE); 
	}

	ArrayList<Integer> dbs = new ArrayList<Integer>();
	ArrayList<Integer> ds = new ArrayList<Integer>();//修改后
	int max_width = 0;
	
	public void log(String s)
	{
	}
	
	public void SimpleDbs(int count)//优化波纹图形，按count点采样
	{  
		
		// ds is emptied for resampling; when dbs is short, the branch below replaces ds entirely.
		if(ds!=null)ds.clear();
		
		
		float all = dbs.size();
		float j = 0;
		log("dbs-size="+dbs.size());
		if(all<=count)
		{
			// With few samples, ds becomes a copy of dbs, so the later set calls leave dbs
			// untouched.
			ds = new ArrayList<Integer>(dbs);
		}else
		{ 
			// When dbs is longer than count, count + 1 evenly spaced indices are taken, from the
			// first to the last. For example, 101 levels with count 4 give indices 0, 25, 50, 75
			// and 100.
			int size = dbs.size() - 1;
			for(int i=0;i<=count;i++)
			{ 
				j = size*i/count;
				
				ds.add(dbs.get((int) j));
			}
		}
			
		 
		int db,p1,p2;
		// The starting min of 999 assumes that levels stay below 999.
		int max = 0,min = 999;
		for(int i=0;i<ds.size();i++)
		{  
			db = ds.get(i); 
			if((db)>=max) max = db; 
			if((db)<=min) min = db; 
		} 
		log("max："+max);
		log("min："+min);
		
	 
		 
		int max2,min2,order = -1;
		
		// Bounds for the reshaping pass: values within 10 of the peak are pushed down, and values
		// within 15 of the floor are pushed up.
		max2 = max-10;
		min2 = min+15;
		
		ArrayList<Integer> array = new ArrayList<Integer>();  
		boolean reverse = false;
		 
		 
		// Each value is rebuilt from the value before it, which was itself already rewritten, so
		// the result is a chain of 25% steps rather than the original levels. The direction comes
		// from comparing that rewritten value with the original next one.
		for(int i=1;i<ds.size();i++)
		{
			p1 = ds.get(i-1);//前一个数
			p2 = ds.get(i);//后一个数
			
			if(i==1)
			{
				if(p2>=p1)order = 1;//大+小-
				else order = -1;
			}else
			{
				if(order==1)//大+
				{
					if(p1-p2>=1)
					{
						order = -1;
						reverse = true;
					}
				}
				if(order==-1)//小-
				{
					if(p2-p1>=1)
					{
						order = 1;
						reverse = true;
					} 
				}
				
			}
			
			
				
			
			 
			 
			// Step size: with p1 = 40, o = 1 gives 50 and o = -1 gives 30.
			float a = 0.25f;
			int o = order; 
			if(p1>=max2)o = -1;
			if(p1<=min2)o = 1;
			
			// If the direction has not flipped yet, it is inverted for the second half, so a
			// steadily rising sequence still falls back down.
			if(reverse==false)//不存在交错
			{
				if(i>=ds.size()/2)
				{ 
					o = -o; 
				}
			}
			order = o;
			// 按前一个数放大或缩小
			p2 = (int) (p1+p1*o*a); 
			
			// Values never go below min2, which keeps short bars visible.
			if(p2<=min2)p2 = min2;
			
			
			ds.set(i, p2);
		}
		 
		for(int i=0;i<ds.size();i++)
		{
			p1 = ds.get(i); 
			// max2 becomes the larger of its threshold and the highest reshaped value, and it is
			// the divisor used for scaling below.
			if(p1>max2) max2 = p1;//大+
			if(p1<=min2) min2 = p1;//小-
		
			
		}
		
		log("max："+max2);
		log("min："+min2);
		 
		
		//缩小比例
		for(int i=0;i<ds.size();i++)
		{
			p1 = ds.get(i);  
			// Scales so that max2 maps to 22 dp. For example, with max2 50 and dip2px(22) = 66, a
			// value of 25 becomes 33 px.
			db = p1 * dip2px(22) /max2 ;
			ds.set(i, db);
		}
		
		
		
		log("--------------ds="+ds.toString());
		
		
		log("ds-size="+ds.size());
	}
	 
	public int getDB(int position)
	{
		int count = ds.size();
		
		// With fewer than 3 samples, every bar gets a fixed height of 16 dp; positions past the
		// end reuse the last sample.
		if(count<3)return dip2px(16);
		
		return ds.get(Math.min(position, count-1));
	}
	public void addWaves()
	{
		c_wavs.removeAllViews();
		
		 
		
		width_icon = dip2px(35);
		width_time = dip2px(36); 
	 
		width_line = dip2px(3);  
		height = dip2px(45);
		// The waveform gets the width left after the 35 dp icon and the 36 dp time label.
		width_wavs = width_root - width_icon - width_time;
		if(dbs==null)return;
		// Each bar uses 2 * width_line. For example, width_wavs 300 and width_line 9 give (33 - 1)
		// / 2 = 16 bars. SimpleDbs(count - 1) then produces count samples when dbs is longer.
		int count = (width_wavs/width_line-1)/2 + 0;
 
	
		SimpleDbs(count-1);
		
		
		for(int i=0;i<count;i++)
		{
			
			
			Line line = new Line(context); 
			c_wavs.addView(line);
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) line.getLayoutParams();

			lp.width = width_line;
			
				lp.height =   getDB(i);

			line.setAlpha(0.5f);
			
			lp.leftMargin = width_line;
			line.setLayoutParams(lp);
			
			
			// Overrides the setClickable(true) from the Line constructor, so the bars do not
			// handle clicks.
			line.setClickable(false);
			line.setEnabled(false);
			
		}

		 
	
	}
	
	
	static final int init = 0;
	static final int play = 1;
	static final int pause = 2;
	static final int stop = 3;
	
	
	int state;//播放状态
	 
	
	
	long t = 0;
	String url = "";
	int second = 10;//总时间s
	
	
	public int dip2px(float dpValue) {    
		final float scale = context.getResources().getDisplayMetrics().density;    
		return (int) (dpValue * scale + 0.5f);
		}

	
	  
	 boolean loading = false;//loading
	 public void ViewPause()
	 {
		 loading = false;
		 c_icon.setImageResource(R.drawable.voice_player_start);
		 c_icon.clearAnimation();
	 }
	 public void ViewLoading()
	 {
		 loading = true;
		 t = System.currentTimeMillis();
		 // The view's tag must hold an Integer for this cast to succeed.
		 loading_id = (Integer) getTag();
		 
		    c_icon.setImageResource(R.drawable.voice_player_loading);

		    //开始动画
		    Animation am = AnimationUtils.loadAnimation(context, R.anim.player_loading);

		    //设置动画的匀速变化 
		    LinearInterpolator li = new LinearInterpolator(); 
		    am.setInterpolator(li);

		    //让图片执行动画
		    c_icon.startAnimation(am); 
		    // The animation starts at once instead of waiting for the next frame.
		    am.startNow();
		     
	 }
	 
	 int loading_id = 0;
	 int stop_id = 0;
	 public void ViewPlay()
	 {
		 loading = false;
		 c_icon.setImageResource(R.drawable.voice_player_pause);
		 c_icon.clearAnimation();
	 }

	 public void ViewStop()
	 {
		 c_pos.setVisibility(View.INVISIBLE);//取消游标
		 setPos(0);
		 
		 
		 loading = false;
		 c_icon.setImageResource(R.drawable.voice_player_start);
		 c_icon.clearAnimation();
	 }
	 
}
