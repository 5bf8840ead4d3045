/*
 * Shows and edits the user's per-minute voice price. getInfo fetches the price, its allowed min
 * and max, role, level icon and a URL-encoded HTML remark on a background thread. The handler then
 * runs getInfo2 on the main thread to fill the screen. PickPrice offers every 0.1 step from min to
 * max, and a choice is saved at once through save. After a successful save, save2 sets result 9
 * and stays open. The worker threads and the handler share the response field.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.dialog.WheelDialog;
import com.my.Load;
import com.my.MyActivity;
import com.my.Pop;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Menu;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class PriceActivity extends MyActivity{
	//上下文
	Context context;
	ListDialog dlg;
	
	Menu menu_price;
	
	//等级图标
	ImageView c_level;
	UserUtils userUtils;
	String level_url;
	
	User user;
	String sid = "";
	String uid = "";
	
	public LayoutInflater inflater;
	
	//简介
	TextView remark;
	
	String price = "",min="",max="";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.price);	
		context = this;
		
		//user
		user = new User(this);
		uid = user.getUID();
		sid = user.getSID();
		userUtils = new UserUtils(context,"");
		
		//等级
		c_level = (ImageView)findViewById(R.id.c_level);
		
		menu_price = (Menu)findViewById(R.id.menu_price);		
		menu_price.setText("点击设置",getResources().getColor(R.color.green));
		
		//简介
		remark = (TextView)findViewById(R.id.remark);
		
		// Loads price info as soon as the screen is built.
		getInfo();
	}
	
	//显示资费信息
	public void getInfo2(){			
		//关闭加载
		Load.close();
        
        TextView role_text = (TextView)findViewById(R.id.role_text);
        
        try {                	
            //解析JSON
            JSONObject group = new JSONObject(response);
            
            price = group.getString("price");		//1.价格
            min = group.getString("min");
            max = group.getString("max");
            
            role = group.getString("role");			//2.角色
            level = group.getString("level");       //3.级别
            
            level_img = group.getString("level_img");
            userUtils.ShowLevel(c_level,level_img);        	
            
            String role_text2 = group.getString("role_text");
            role_text.setText(role_text2);
            
            String remark3 = group.getString("remark");
            // remark2 keeps the raw text if decoding fails.
            remark2 = remark3;
            
           	//解码   	
    	    try{remark2 = URLDecoder.decode(remark3, "UTF-8");}
    		catch(UnsupportedEncodingException ex){}    		
        }
        catch (JSONException ex) {
            // 服务端返回数据格式有变化，或者返回了其它错误信息
            ex.toString();
            // When any key is missing, a toast appears and the rest is skipped; fields parsed
            // before the missing key stay set.
            MyToast.show(context, "获取资费失败");
            return;
        }
        
        //去掉单位
        price = price.replaceAll("元/分钟", "");
        price = price.replaceAll("元", "");
        price = price.replaceAll("分钟", "");
        price = price.replaceAll("/", "");
        menu_price.setText(price+"元/分钟");
        
        remark.setText(user.readHTML(remark2));
        remark.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public void PickPrice(){	
		DecimalFormat df= new DecimalFormat("#.#");
		
		// No range until getInfo2 has parsed one, so a tap before then, or after a failed load,
		// does nothing.
		if(min.equals("") || max.equals("")) return;
		// Bounds are scaled to tenths and truncated: min "0.5" and max "2" give 5..20, or 16 items
		// from 0.5 to 2; "0.35" would start at 0.3.
		int min2 = (int) (Double.parseDouble(min)*10);
		int max2 = (int) (Double.parseDouble(max)*10);
		
		// The "temp" prefix lets every item start with a comma, and the first one is dropped by
		// removing "temp,"; if min exceeds max, the data stays "temp".
		String items= "temp";
	    for(int k=min2;k<=max2;k++){
	    	double k2 = 0.1*k;
	    	// "#.#" rounds away floating error, so 0.1*3 shows as "0.3".
	    	String string = df.format(k2);
	    	items += ","+string+"元/分钟";
	    }
	    
	    String items2 = items.replaceAll("temp,", "");
	    
		WheelDialog dialog = new WheelDialog(context,"","资费","取消","确定");
    	dialog.show();
    	
    	dialog.setNum(1);
    	
    	dialog.setData(items2);
    
		dialog.SetListener( new WheelDialog.WheelDialogListener(){
			
			@Override
			public void Select(String value, String id, String num) {
				// A chosen value is cleaned the same way as the loaded price and saved right away.
				price = value;
				
				price = price.replaceAll("元/分钟", "");
				price = price.replaceAll("元", "");
				price = price.replaceAll("分钟", "");
				price = price.replaceAll("/", "");
				menu_price.setText(price+"元/分钟");
				save();
			}	
		});
	}
	
	public void getInfo(){	
		
		//加载提示
		Load.show(context);
		
		//获取资费范围
		new Thread(){
			public void run() { 
				url = getString(R.string.server)+"file/price.max.jsp?uid="+uid;
				
				response =  myURL.get(url);
				// Only the exact reply "error" is treated as a failure.
				if(response.equals("error")) handler.sendEmptyMessage(-1);
				else handler.sendEmptyMessage(INFO);		
        	}   
		}.start();
	}
	
	String remark2 = "";
	String url = "", response = "";	
	boolean change = false;	  
	
	static final int INFO =			1;
	static final int SAVE =		    2;
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
	    	//关闭弹窗
	    	Pop.close();
	    	
	    	// A failure also closes the loading indicator, since neither getInfo2 nor save2 runs.
	    	if (msg.what == -1){
	    		Load.close();
	    		user.NetError();
	    		return;
	    	}
	        
	    	if(msg.what==INFO){
	        	getInfo2();
	        }
	        else if(msg.what==SAVE){
	        	save2();
	        }
	    }
	};
	
	String role = "",level="",level_img="";
	
	/* 
	 * 保存资费
	 */
	public void save(){
		//加载提示
		Load.show(context);
    
		new Thread( ) {
	        public void run() { 
	        	Map<String,String> post =new HashMap<String,String>();	
	        	
	        	post.put("sid", sid);
	        	post.put("colum", "price_voice");
	        	
	        	// Sends the bare number string, without its unit, under column name price_voice.
	        	post.put("content", price);
	        	
	        	String web=getString(R.string.server)+"file/update.one.jsp";
	    		response = myURL.post(web, post);
	    		if(response.equals("error")) handler.sendEmptyMessage(-1);
				else handler.sendEmptyMessage(SAVE);
	        }
	    }.start();
  	}
	
	//保存结果
	public void save2(){
		Load.close();
			
		Intent intent = getIntent();
		
		Bundle b = new Bundle();
		
		intent.putExtras(b);
		// Returns result 9 with the starting intent but leaves the screen open.
		setResult(9, intent);

		MyToast.show(context, "保存成功");
	}
	
	//点击事件
	public void onClick(View v){
		switch(v.getId()){		
			case R.id.file_level:
				ClickLevel();
		    	break;
			
			case R.id.menu_price:
				PickPrice();
				break;
			
			// Saves the current price again without opening the picker.
			case R.id.title_button:
				save();				
				break;
		}
	}
	
	//点击等级
	public void ClickLevel()
	{
		userUtils.ClickLevel(role);
	}
	
	public void ShowLevel(String img){	
	}

}
