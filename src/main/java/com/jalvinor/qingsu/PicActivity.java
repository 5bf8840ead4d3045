/*
 * Searches server pictures for a word and lets the user pick one to post. onCreate reads type, id
 * and an optional word from the starting request, then runs Search, which points the grid at a
 * search URL. Tapping a cell stores that row's text and id in pic_text and pic_id, then opens
 * CropActivity with request code 100. When the crop screen returns result 101 with a picture, Add
 * posts it as an [img:...] tag on a background thread. The handler then calls Add2, which returns
 * result 101 and closes this screen, so a tap must come before the crop result.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyGridView;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyEditText;
import com.web.BrowserActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Title;
import tools.User;
import tools.myURL;

public class PicActivity extends MyActivity
{
	Context context;
	public LayoutInflater inflater;
	
	Title title;
	User user;
	public MyGridView listview;		//列表
	PicAdapter adapter;			//适配器
	
	SwipeRefreshLayout refresh;	//刷新控件
	
	/**
	 * Replaced by every Search that has a non-empty word; Add2 also sends this value back under
	 * "pic".
	 */
	String url = "";	//搜索链接
	int pageSize = 20;   //每页记录数 
	String type = "";
	String id = "";
	
	MyEditText c_word;	//搜索框
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.pic);
		context = this;
		
		user = new User(this);
		
		// type and id come from the caller; id is forwarded to the crop screen, and both are sent
		// with the add post.
		type = user.Request("type");		//type
		id = user.Request("id");		//id
		
		//文本框
		c_word = (MyEditText)findViewById(R.id.c_word);
		String word = user.Request("word");
		// A missing word becomes empty, so Search returns early and nothing loads until the user
		// types and presses search.
		if (word==null) word = "";
		c_word.setText(word);
		
		//listview
		listview = (MyGridView)findViewById(R.id.listview);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		listview.hideFoot();
		
		adapter = new PicAdapter(context);
		
		// Cell taps read the row JSON straight from listview.array by position, so the grid's
		// array and the tapped position must line up.
		listview.gridView.setOnItemClickListener(new ItemClickListener());
		
		//SwipeRefreshLayout		
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			public void onRefresh(){
				// Pull-to-refresh reloads whatever data source the last Search set.
				listview.ReLoad();
			}
		}); 
		
		// Loads results at once when the caller passed a word.
		Search();
	}
	
	//搜索
	public void Search(){
		String word = c_word.getText().toString();
		// Empty input neither hides the keyboard nor changes the grid.
		if (word.equals("")) return;
		//关闭键盘
		this.InputClose();
		
		// The word goes into the query string URL-encoded.
		url = getString(R.string.server)+"pic/search.jsp?word="+Uri.encode(word);
		
		//listview更换数据源
		listview.setData(adapter, url);
	}
	
	//浏览
	public void Browser(){
		String word = c_word.getText().toString();
		// With an empty word, no browser screen opens.
		if (word.equals("")) return;
		//关闭键盘
		this.InputClose();
		
		//开启Activity
		Intent intent=new Intent(context, BrowserActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("word", word);
		
		intent.putExtras(bundle);
		context.startActivity(intent);
		
		//灰入动画
		overridePendingTransition(R.anim.activity_open_enter ,R.anim.activity_open_exit);
	}
	
	//点击事件
	public void onClick(View v){
		switch(v.getId()){
			case R.id.btn_search:
				Search();
				break;
									
			case R.id.btn_browser:
				Browser();
				break;
				
		}
	}
	
	//关闭输入框
	public void InputClose(){
		// Hides the soft keyboard of the search box's window; Search and Browser call this before
		// they act.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(c_word.getWindowToken(),0); 
	}
	/*
	 * 列表的点击事件
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> listview,View view,int position,long id){			
			// If a key is missing, the JSONException is swallowed, so path can stay empty and
			// pic_text/pic_id keep the values from an earlier tap; the crop screen still opens.
			String string = "";
		    try{
			    //从列表数据中获取JSON
	    		JSONObject object = PicActivity.this.listview.array.get(position);
	    		//获取到url
	    		string = object.getString("url");
	    		
	    		//获取到pic_text和pic_id
	    		pic_text = object.getString("text");
	    		// Kept as activity fields because Add needs them later, after the crop result
	    		// arrives.
	    		pic_id = object.getString("id");
		    }
		    catch(JSONException ex){}
		    
		    Intent intent = new Intent(context, CropActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("path", string);
			bundle.putString("act", "cut");
			bundle.putString("type", "talk");
			// The listener's own id parameter shadows the field, hence the explicit
			// PicActivity.this.id.
			bundle.putString("id", PicActivity.this.id);
			
			intent.putExtras(bundle);
	    	
			// Request code 100 pairs with onActivityResult, which acts only when the result code
			// is 101.
			startActivityForResult(intent, 100);
			
			//灰入动画
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	    	
		}
	}
	
	 
	String pic_text;
	String pic_id;
	//回调
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {	
		//处理指定页面返回的结果
		if (requestCode == 100 && resultCode == 101){	
			// No data means nothing is posted and super is not called.
			if (data==null) return;
			
			//接收返回的图片
			String pic =data.getExtras().getString("pic");	
			
			//添加
			Add(pic);
		 
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	
	public void Add(String pic){
		// Every punctuation, symbol, separator or control character becomes a comma, so "hi, you!"
		// becomes "hi,,you," and a pic "a.png" becomes "a.png?hi,,you,".
		pic_text = pic_text.replaceAll("[\\p{P}\\p{S}\\p{Z}\\p{C}]", ",");
		pic += "?"+pic_text;
		
		// Wraps the picture in the [img:...] tag format.
		final String content = "[img:"+pic+"]";
		//message
		new Thread( ) {
	        // The post runs off the main thread, and its outcome reaches the UI only through
	        // handler messages.
	        public void run() { 
	        	//post数据
	        	Map<String,String> post =new HashMap<String,String>();	
	    		post.put("type", type);
	    		post.put("id", id);
	    		post.put("content", content);
	    		
	    		post.put("pic_id", pic_id);
	    		post.put("pic_text", pic_text);
	    		
	    		String web = context.getString(R.string.server)+"talk/answer.pic.add.jsp";
	    		response = myURL.post(web, post);
	    		// Only the exact reply "error" counts as a failure; any other reply leads to Add2.
	    		if (response.equals("error")) handler.sendEmptyMessage(-1);
				else handler.sendEmptyMessage(ADD);
	        }
	    }.start();
	   
	}

	String response = "";
	static final int ADD = 1; 
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * the UI.
	 */
	Handler handler = new Handler(){
        public void handleMessage(Message msg){
        	if(msg.what==ADD){
        		Add2();
        	}
        	else if(msg.what==-1){
        		user.NetError();
        	}
        }
	};
	
	//回调结果
	public void Add2(){
		
		// The same result code 101 the crop screen used is passed up to this screen's caller,
		// together with the url field, before finishing.
		Intent intent = new Intent();
		
	   	Bundle bundle=new Bundle();
	   	//将需要返回的内容添加到bundle当中
	   	bundle.putString("pic", url);
	   	
	   	intent.putExtras(bundle);
	    ((Activity) context).setResult(101,intent);
	    ((Activity) context).finish();
	}
	
}
