/*
 * Turns a passed-in text into one selectable tag per character, then searches pictures with the
 * chosen characters. Voice and image tags are removed first, and punctuation, symbols, separators
 * and control characters become spaces. submit joins the checked tags in layout order and opens
 * PicListActivity with that word plus the caller's type and id. If that screen returns result 101,
 * this one closes too.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.my.FlowLayout;
import com.my.MyActivity;
import com.my.TopicView;
import com.web.PicListActivity;

import java.util.regex.Pattern;

import tools.User;

public class PicTextActivity extends MyActivity
{
	Context context;
	//布局
	FlowLayout myflow;
	
	//窗口功能
	User user;
	
	String type = "";
	String id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_text);
		context = this;
		
		//窗口功能
		user = new User(this);
		
		//布局
		myflow = (FlowLayout)findViewById(R.id.myflow);
		
		//数据转换
		String text = user.Request("text");
		// For example, "hi[img:a.png]yo" becomes "hiyo"; the match ignores case.
		text = clearTag(text);
		
		type = user.Request("type");
		id = user.Request("id");

		//标点、符号、空白替换为空格
	    text = text.replaceAll("[\\p{P}\\p{S}\\p{Z}\\p{C}]", " ");
	    
		// Each character becomes its own tag, spaces included, so "hi, yo" yields six tags: h, i,
		// space, space, y, o.
		for(int i=0;i<text.length();i++){
			String string = text.charAt(i)+"";
	   	    
			TopicView tag = new TopicView(context,"public",string);
			tag.setListener(listener);
			
			myflow.addView(tag);
		}
	}
	
	
	/**
	 * Both callbacks are empty; selection state lives in each TopicView and is read in submit.
	 */
	TopicActivity.TagListener listener = new TopicActivity.TagListener()
	{								
		public void del(String t){
		}
         
		public void add(String t){					                
		}
    };
    
    public void submit(){
		
		int n = myflow.getChildCount();
		String word = "";
		
		for (int k = 0; k < n; k++){
			TopicView view = (TopicView) myflow.getChildAt(k);
			
			if (view.isChecked()){
				String text2 = view.getText();
				// Checked characters are joined in layout order, including any checked spaces.
				word += text2;
			}
		}
		
		Intent intent = new Intent(context,PicListActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("word", word);
		
		bundle.putString("type", type);
		bundle.putString("id", id);
		
		intent.putExtras(bundle);
		// Request code 100 pairs with onActivityResult, where result 101 closes this screen.
		startActivityForResult(intent,100);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);

	}
    
	//点击事件
	public void onClick(View v)
	{
		switch(v.getId()){
			case R.id.title_button:
				submit();
				
				break;
		}
	}
	
	
	//回调
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent intent) {	
		//处理指定页面返回的结果
		if (requestCode == 100 && resultCode == 101)
		{
			((Activity) context).finish();
		}
		super.onActivityResult(requestCode,resultCode,intent);
	}
	
	//清除语音和图片标签
	public String clearTag(String text){
		Pattern pattern1 = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]",Pattern.CASE_INSENSITIVE);
    	// The result of this call is discarded; the next line does the replacement.
    	pattern1.matcher(text);
    	
    	
    	text = pattern1.matcher(text).replaceAll("");
    	
    	return text;
	}
}
