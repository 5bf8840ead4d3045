/*
 * Compares a rewritten title and content against the originals and refuses to continue while
 * either is too close to its original. The originals can be prefilled when User.Request returns a
 * title, and that same request supplies the url passed on. check computes both similarity scores
 * and shows them in the title bar. add only opens AskActivity with the rewritten text when both
 * scores are below 0.4.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.my.MyActivity;
import com.my.MyTitle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import tools.Alert;
import tools.MyLog;
import tools.User;

public class Ask2AddActivity extends MyActivity {
	
	Context context;
	User user;
	MyTitle mytitle;	
	EditText c_title,c_title2,c_content,c_content2;
	
	double titleSimilarity,contentSimilarity;
	String url="";
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.ask2_add);
		context=this;
		user=new User(this);
		
		mytitle=(MyTitle) findViewById(R.id.title);
		c_title=(EditText) findViewById(R.id.c_title);
		c_title2=(EditText) findViewById(R.id.c_title2);
		c_content=(EditText) findViewById(R.id.c_content);
		c_content2=(EditText) findViewById(R.id.c_content2);
		
		if(user.Request("title")!=null) {
			url=user.Request("url");
			c_title.setText(user.Request("title"));
			c_content.setText(user.Request("content"));
		}		
	}
	
	public void check() {		
		String title=c_title.getText().toString();
		String title2=c_title2.getText().toString();
		String content=c_content.getText().toString();
		String content2=c_content2.getText().toString();

		titleSimilarity=similar(title, title2);
		contentSimilarity=similar(content, content2);
		
		// Shows both rounded scores, for example "0.5 0.33".
		mytitle.setText(titleSimilarity+" "+contentSimilarity);
	}
	
	// Count of str2's two-character pieces found in str1, divided by str2's length
	public double similar(String str1,String str2) {		
		 int len=str2.length();
		 // An empty rewrite scores 1.0, so add always rejects it as too similar.
		 if(len==0)return 1.0d;
		 DecimalFormat d=new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		 int c=0;		 
		 // Each of the len-1 overlapping pairs is checked. Example: str2 "abcd" gives "ab", "bc",
		 // "cd"; against str1 "abxcd", "ab" and "cd" match, so c=2 and the score is 2/4 = 0.5. A
		 // one-character str2 runs no iterations and scores 0.
		 for(int i=0;i<len-1;i++) {
			 String s=str2.substring(i,i+2);
			 MyLog.show(s);
			 if(str1.indexOf(s)!=-1) {
				 c++;
			 }		 	 
		 }
		 // Rounded to two decimals with US symbols, so the output always parses back, for example
		 // 1/3 gives 0.33. A non-empty str2 always scores below 1.
		 return Double.parseDouble(d.format((double)c/len)); 
	}
	
	public void add() {		
		check();
		
		String msg="";
		// The threshold is inclusive: a score of exactly 0.4 is rejected.
		if(titleSimilarity>=0.4) {
			msg+="title相似度太高";
		}
		if(contentSimilarity>=0.4) {
			msg+="content相似度太高";
		}
		
		if(msg.equals("")) {
			// The rewritten fields are sent, not the originals.
			String title=c_title2.getText().toString();
			String content=c_content2.getText().toString();
			Intent intent=new Intent(context,AskActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("url", url);
			bundle.putString("title", title);
			bundle.putString("content", content);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}else {
			Alert.show(context, msg);
		}
		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button2:
			check();
			break;
		case R.id.title_button:
			add();
			break;
		}
	}

}
