/*
 * Loads a record by id from the server, shows its first and second title and content in four
 * fields, and lets the user post the second versions as an edit or carry them to AskActivity.
 * Network calls run on new threads that store the reply in the shared response field and post a
 * message code. The handler then runs on the UI thread to parse or confirm. Both submit paths
 * first run check, which scores how much of each second version repeats the first, and they stop
 * when either score reaches 0.4.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.my.Load;
import com.my.MyActivity;
import com.my.MyTitle;
import com.my.Pop;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

//标签修改
public class TalkWebActivity extends MyActivity {

	MyTitle mytitle;
	EditText c_title,c_title2,c_content,c_content2;
	
	String url="";
	String response="";
	String id="";
	
	int answer_num=0;
	
	Context context;	
	User user;

	/**
	 * Message codes that the worker threads post to handler; -1 is posted instead when the reply
	 * equals "error".
	 */
	final static int INFO=1;
	final static int UPDATE=2;

	/**
	 * Scores from the last check call, rounded to two decimals; update and add compare them with
	 * 0.4.
	 */
	double titleSimilarity,contentSimilarity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask2_add);
		context = this;
		user = new User(this);

		mytitle=(MyTitle)findViewById(R.id.title);

	 	c_title= (EditText)findViewById(R.id.c_title);
	 	c_title2= (EditText)findViewById(R.id.c_title2);
	 	c_content= (EditText)findViewById(R.id.c_content);
	 	c_content2= (EditText)findViewById(R.id.c_content2);
	 		 	
		this.id = user.Request("id");
		String url=user.Request("url");
		String title=user.Request("title");	
		// When a title arrives, the incoming url is kept for add to forward and two fields are
		// prefilled; getInfo2 later overwrites them with the server values.
		if(title!=null){
			this.url=url;
			//添加标签
			c_title.setText(user.Request("title"));
		 	c_content.setText(user.Request("content"));			
		}

		getInfo();
	}
	
	/**
	 * Pop.close runs first for every code.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Pop.close();
			switch(msg.what){
				case -1://链接出错				
					user.NetError();
					break;
				case INFO://标签信息
					getInfo2();
					break;		
				case UPDATE://提交修改
					update2();
					break;
			}
		}
	};
	
	public void getInfo(){
		Load.show(context);
		new Thread(){
			public void run(){
				// The reply goes into the response field rather than a local because getInfo2
				// reads it after the message arrives.
				TalkWebActivity.this.url=TalkWebActivity.this.getString(R.string.server)+"talk/web.info.jsp?id="+TalkWebActivity.this.id;
				TalkWebActivity.this.response=myURL.get(TalkWebActivity.this.url);
				if(TalkWebActivity.this.response.equals("error")){
					TalkWebActivity.this.handler.sendEmptyMessage(-1);
				}else{
					TalkWebActivity.this.handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}

	public void getInfo2(){
		Load.close();
		
		String title="";
		String title2="";
		String content="";
		String content2="";
				
		try{
			// A missing key or a non-numeric answer_num throws before any field is set, so the
			// screen keeps its earlier text and shows the error as a toast; url is read only so
			// that its absence fails the same way.
			JSONObject json = new JSONObject(response);
			title = json.getString("title");
			title2 = json.getString("title2");
			content = json.getString("content");
			content2 = json.getString("content2");
			answer_num=json.getInt("answer_num");
			json.getString("url");

			// The four texts arrive URL-encoded; decoding turns "+" into spaces and %XX sequences
			// into UTF-8 characters.
			title = URLDecoder.decode(title,"UTF-8");
			title2 = URLDecoder.decode(title2,"UTF-8");
			content = URLDecoder.decode(content,"UTF-8");
			content2 = URLDecoder.decode(content2,"UTF-8");
					
			c_title.setText(title);
			c_title2.setText(title2);
			c_content.setText(content);
			c_content2.setText(content2);
							
		}catch(JSONException e){
			MyToast.show(context,e.toString());
		}catch(UnsupportedEncodingException e){}				
	}
	
	public void update(){
		check();
		String str="";
		
		// Either score at 0.4 or above blocks the post, and both messages are joined into one
		// toast when both fail.
		if(titleSimilarity>=0.4){
			str+="title相似度太高";
		}
		if(contentSimilarity>=0.4){
			str+="content相似度太高";
		}
		
		if(!str.equals("")){
			MyToast.show(context,str);
			return;
		}
		
		Load.show(context);
		new Thread(){
			public void run(){
				Map<String,String> params=new HashMap<String,String>();
				params.put("id",TalkWebActivity.this.id);
				params.put("title",TalkWebActivity.this.c_title2.getText().toString());
				params.put("content",TalkWebActivity.this.c_content2.getText().toString());
		    	params.put("web","1");		    	
		        String url=TalkWebActivity.this.getString(R.string.server)+"talk/web.update.jsp";
				TalkWebActivity.this.response=myURL.post(url,params);
				if(TalkWebActivity.this.response.equals("error")){
					TalkWebActivity.this.handler.sendEmptyMessage(-1);
				}else{
					TalkWebActivity.this.handler.sendEmptyMessage(UPDATE);
				}
			}
		}.start();		
	}

	public void update2(){
		Load.close();
		MyToast.show(context,"修改成功");
	}
				
	public  void check() {		
		String title=this.c_title.getText().toString();
		String title2=this.c_title2.getText().toString();
		String content=this.c_content.getText().toString();
		String content2=this.c_content2.getText().toString();
		
		this.titleSimilarity=similar(title,title2);
		this.contentSimilarity=similar(content,content2);

		mytitle.setText(this.titleSimilarity + " "+this.contentSimilarity);
	}

    /**
     * Counts strB's adjacent character pairs that occur anywhere in strA and divides by strB's
     * length, not its pair count, so a non-empty strB scores at most (n-1)/n. Example: strA "abcd"
     * and strB "abxy" give the pairs ab, bx and xy; only ab matches, so the score is 1/4 = 0.25.
     * An empty strB returns 1.0, and a one-character strB returns 0.0 because the loop never runs.
     */
    public double similar(String strA, String strB){
    	int n=strB.length();
    	if(n==0){
    		return 1.0;
    	}
    	// US symbols keep the decimal point a dot, so parseDouble can read the text back in any
    	// device locale; "#.##" rounds half-even, so 1/3 becomes 0.33.
    	DecimalFormat df=new DecimalFormat("#.##",new DecimalFormatSymbols(Locale.US));
    	int sum=0;
    	for (int i=0;i<n-1;i++){
    		   String part=strB.substring(i,i+2);
    		   MyLog.show(part);
    		   if(strA.indexOf(part)!=-1){
    		     sum++;
    		   }
    		}
    	double num=(double)sum/n;
    	return Double.parseDouble(df.format(num));
    }
    
    /**
     * Uses the same 0.4 gate as update, but shows failures in an Alert; otherwise it opens
     * AskActivity with the kept url and the second title and content.
     */
    public void add(){//去发布页面，AskActivity
        check();
    	
    	String str="";
    	
    	if(titleSimilarity>=0.4){
    		str+="title相似度太高";
    	}
    	if(contentSimilarity>=0.4){
    		str+="content相似度太高";
    	}
    	
    	if(!str.equals("")){
    		Alert.show(context,str);
    		return;
    	}else{
			String title_=this.c_title2.getText().toString();
			String content_=this.c_content2.getText().toString();
			
			Intent intent = new Intent(context,AskActivity.class);
            Bundle b = new Bundle();
            b.putString("url",url);	   
            b.putString("title",title_);	   
            b.putString("content",content_);	   
            intent.putExtras(b);
            context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit); 
    	}
    
    }
   
	public void onClick(View v) {
		switch (v.getId()) {
		    // title_button posts the edit; title_button2 only recomputes the scores and shows them
		    // in the title.
		    case R.id.title_button:
		        update();
		        break;
            case R.id.title_button2:
                check();
                break;
		}
	}

}
