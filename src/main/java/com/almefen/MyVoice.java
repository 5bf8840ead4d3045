/*
 * Provides a clickable voice bubble that shows a clip's length or remaining seconds with an
 * animated or static icon, and passes taps to the shared MyPlayer. The android:tag attribute picks
 * the in or out layout and icon pair; only those two types get an outer container, and onMeasure
 * then sizes the body to grow with clip length. init sets the URL and length, setIndex sets the id
 * MyPlayer matches against, and MyPlayer drives playing and UI.
 */
package com.almefen;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class MyVoice extends RelativeLayout implements View.OnClickListener
{  
	public Context context;
	public RelativeLayout outer;
	public RelativeLayout body;
	public ImageView icon;
	public TextView  text;
	//当前正在播放
	public boolean playing	=false;
	//音频文件地址
	String url				="";
	//音频长度
	int length				=0;
	//本VOICE ID
	int index				=0;
	//图标定义
	int icon_on				=0;
	int icon_off			=0;
	/**************************定义外部可调参数***********************/
	//最小宽度
	public int minWidth	=80;
	//最大秒数
	public int maxSecond=60;

	public MyVoice(Context context)
    {
        super(context);
        this.context=context;
    }
	public MyVoice(Context context,AttributeSet attributeSet)
    {
        super(context,attributeSet);
        this.context	=context;

        // Read from the android namespace tag attribute; in and out choose layout and icons, and
        // any other value keeps my_voice with outer left null.
        String atag	=attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");

        //类型 in=左侧  out=右侧
        type=atag;

		int layout_id	=R.layout.my_voice;
        icon_on			=R.drawable.voice;
        icon_off		=R.drawable.voice_0;

        if(atag.equals("in"))
        {
        	layout_id	=R.layout.voice_in;
        	icon_off	=R.drawable.voice_in_0;
            icon_on		=R.drawable.voice_play_in;
        }

        if(type.equals("out"))
        {
            layout_id	=R.layout.voice_out;
            icon_off	=R.drawable.voice_out_0;
            icon_on		=R.drawable.voice_play_out;
        }

        LayoutInflater.from(context).inflate(layout_id, this,true);



        if(atag.equals("in") || type.equals("out"))
        {
            outer	=(RelativeLayout) findViewById(R.id.voice_outer);
        }

        body		=(RelativeLayout) findViewById(R.id.voice_body);
        icon  		=(ImageView)  findViewById(R.id.icon);
        text  		=(TextView)  findViewById(R.id.text);

        setOnClickListener(this);
        setClickable(true);
    }
	
	public void setIndex(int index)
	{this.index=index;}
	

	
	/**
	 * Ignores updates carrying another index, so the shared player changes only the matching view.
	 */
	public void UI(int second,int _index)
	{	
		
		//UI ID不一致
		if(index!=_index)
		{return;}
		
		UI(second);
	}
	String type;
	
	/**
	 * While playing, -1 means restart from the full length, 0 shows the idle look, and any other
	 * value is shown as the countdown with the animation started; when not playing, the full
	 * length and static icon are shown. The cast needs icon_on to be an animation drawable.
	 */
	public void UI(int second)
	{

		//UI 播放中
		if(playing==true)
    	{
			//秒数为-1 播放重新开始
			if(second==-1)
			{second	=length;}
			
    		if(second==0)
    		{
    			text.setText(length+"''");
    			icon.setImageResource(icon_off);
    			icon.clearAnimation();
    			return;
    		}


			text.setText(second+"''");
			icon.setImageResource(icon_on);
			AnimationDrawable animationDrawable = (AnimationDrawable) icon.getDrawable();
			animationDrawable.start();
    	}
		
		//UI 静止状态
		else
		{
			text.setText(length+"''");
			icon.setImageResource(icon_off);
			icon.clearAnimation();
		}
	}
	
	







	/**
	 * Refreshes its own view first, then lets the player decide whether to start, stop or switch.
	 */
	public void onClick(View v) 
	{
		//首先调整自己
		UI(length);
		MyPlayer.getInstance(context).Click(this);
	}
	public void init(String _url,int _length)
	{
		//初始化url
		url					=_url;
		//初始化时长
		length				=_length;
		//设置当前显示
		text.setText(_length+"''");
	}
    /**
     * Maps length linearly from minWidth dp at 1 second to outer's measured width at maxSecond;
     * e.g. outer 600 px at density 2 gives b=160 and k=440/59≈7.46, so length 10 is about 227 px
     * wide and 90 px high. The body aligns left for in, right otherwise.
     */
    public void Resize()
    {
        try
        {	
        	//y=kx+b
        	float k	=(float)(outer.getMeasuredWidth() - dip2px(minWidth))/(maxSecond-1);
        	float b	=dip2px(minWidth);
            float x	=(length-1)*k+b;    
            int     width   =(int) x;
            int     height  =dip2px(45);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            params.width    =width;
            params.height   =height;
            int rule	=ALIGN_PARENT_RIGHT;
            if(type.equals("in"))		rule			=ALIGN_PARENT_LEFT;
            if(type.equals("out")) 		rule			=ALIGN_PARENT_RIGHT;
            params.addRule(rule);

            body.setLayoutParams(params);
        }
        catch (Exception e)
        {

        }
    }

	/**
	 * Resize runs before super, so it uses outer's width from the previous measure pass.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {


        if(type.equals("in") || type.equals("out"))
        {
            Resize();
        }
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    /**
     * Rounds to the nearest pixel; 80 dp at density 1.5 gives 120.5, cast to 120.
     */
    public int dip2px(float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
