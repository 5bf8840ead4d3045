/*
 * Provides a title bar view inflated from R.layout.title with a back image, a title text and a
 * right-hand "more" button. The XML constructor sets the title from the android:text attribute and
 * wires the back button to close the MyActivity that hosts it. The "more" button stays invisible
 * until one of the setMore overloads gives it text or a background plus a listener. Only the
 * attribute constructor inflates, so the view fields are set only on instances built from XML.
 */
package tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.MyActivity;
import com.jalvinor.qingsu.R;

public class Title extends RelativeLayout {
    public Context context;
    public ImageView title_back;
    public TextView title_text;
    public TextView title_more;
	public Title(Context context) {
		// Does not inflate, so the view fields stay null on this path.
		super(context);this.context=context;
	}
	public Title(Context context, AttributeSet attrs) {//上下文，属性
		super(context, attrs);this.context=context;
		LayoutInflater.from(context).inflate(R.layout.title, this, true);
        title_back=(ImageView)findViewById(R.id.title_back);
        title_text=(TextView) findViewById(R.id.title_text);
        title_more=(TextView) findViewById(R.id.title_more);
        title_back.setOnClickListener(back_click);
        // Reads the raw attribute string from the android namespace.
        String txt=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"); 
        if (txt!=null)title_text.setText(txt);
        title_more.setOnClickListener(more_click);
        title_more.setVisibility(View.INVISIBLE);
	}
	public void setText(String text){
		title_text.setText(text);
	}
	/**
	 * Rounds to the nearest pixel, for example 10dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    //右按钮点击事件
	private OnClickListener more_click=new OnClickListener(){
		@Override
		public void onClick(View v) {
		}	
	};
	//左按钮点击事件
	private OnClickListener back_click=new OnClickListener(){
		@Override
		public void onClick(View v) {
			((MyActivity)context).close();
		}	
	};
	public void setMore(String text,final OnClickListener click){
		title_more.setBackgroundResource(R.drawable.title_more_bg);
		title_more.setText(text);
		title_more.setOnClickListener(click);
		// Anchors the button at the top right, full bar height and as wide as its text.
		android.widget.RelativeLayout.LayoutParams params=new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(ALIGN_PARENT_TOP);
		title_more.setLayoutParams(params);
		// An empty label hides the button but keeps the new listener attached.
		if (text.equals("")){
			title_more.setVisibility(View.INVISIBLE);
		}else{
			title_more.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * n is a drawable resource used as the whole button face; the text is cleared and the button
	 * always shown.
	 */
	public void setMore(int n,final OnClickListener click){
		title_more.setBackgroundResource(n);
		title_more.setText("");
		title_more.setOnClickListener(click);
		title_more.setVisibility(View.VISIBLE);
	}
}
