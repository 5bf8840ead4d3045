/*
 * Recharge screen: the user picks an amount from eleven chips in a FlowLayout (the last reveals a
 * free input) and a channel, wx or alipay, then submits. Submit checks login, reads the amount
 * from c_fee, shows a loading popup and passes uid and fee to PayWeixin or PayAlipay. Sum requests
 * pay/sum.jsp on a worker thread; the handler acts only on the error message. A static field
 * points to the live instance and is cleared in onDestroy only if it still points to this one.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.my.FlowLayout;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.Pop;
import com.my.ReportTextView;
import com.pay.PayAlipay;
import com.pay.PayWeixin;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import tools.Alert;
import tools.Say;
import tools.User;
import tools.myURL;

public class PayActivity extends MyActivity {
	public Context context;
	MyEditText c_fee;
	public static PayActivity PayActivity;
	
	String response = "";
	User user;
	String uid = "";

	final static int SUM = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		PayActivity = this;
		context = this;
		
		user = new User(this);
		uid = user.getUID2();

		c_fee = (MyEditText) findViewById(R.id.c_fee);
		// The default "50" matches chip 0, which initList checks, and the initial fee.
		c_fee.setText("50");
		
		Sum();
		initList();
	}

	
    public void onResume() {
        // Re-reads the UID on return, so a login done in LoginActivity is picked up.
        uid = user.getUID2();
        super.onResume();
    }
    
    public void Sum(){    	
    	final String url = getString(R.string.server) + "pay/sum.jsp?uid="+uid;
    	new Thread(){  
        	@Override  
            public void run() {  
            	// "error" maps to -1; any other reply sends SUM.
            	response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                }
                else{            	
                	handler.sendEmptyMessage(SUM);
                }
            }  
        }.start();  
    }
    
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Only -1 has a case; the SUM message reaches no branch.
        	switch (msg.what) {
        		case -1:
                       user.NetError();
                       break;
        	}
        }
    };
    
	FlowLayout mLayout;
	
	/*流式布局*/
	public void initList() {
		mLayout = (FlowLayout) findViewById(R.id.layout);
		// Clearing first stops a repeat call from adding duplicate chips.
		mLayout.removeAllViews(); 
		String[] arr = { 
				"50元",
				"30元",
				"20元",
				"10元",
				"5元",
				"100元",
				"200元",
				"300元",
				"500元",
				"1000元",
				"其他金额"
		};
		
		LayoutInflater inflater = getLayoutInflater();
		// The bound 11 equals the array length; chip 0 starts checked and is stored as cur.
		for(int i=0; i < 11; i++){
			ReportTextView tv_channel = (ReportTextView) inflater.inflate(R.layout.report_text_one, null);
			tv_channel.setText(arr[i]);
			mLayout.addView(tv_channel);
			tv_channel.setTag(i);
			tv_channel.setOnClickListener(clickListener);
			if(i==0){
				tv_channel.setChecked(true);
				cur = tv_channel;
			}
		}
	}
	
	
	
	public ReportTextView cur = null;
	
	String fee = "50";
	
	View.OnClickListener clickListener = new View.OnClickListener() { 
		@Override 
		public void onClick(View v) { 
			// Works like a radio group: the previous chip is unchecked before the new one is
			// checked.
			if(cur != null){
				cur.setChecked(false);
			}
			ReportTextView tv = (ReportTextView)v;
			cur = tv;
			tv.setChecked(true);
			fee = tv.getText();
			
			// A preset such as "30元" becomes "30", hides the input and is written into c_fee;
			// "other" shows an empty input for the user to fill.
			if(fee.indexOf("其他") == -1){
				c_fee.setVisibility(View.GONE);
				fee = fee.replaceAll("元","");
				c_fee.setText(fee);
			}
			else{
				c_fee.setVisibility(View.VISIBLE);
				c_fee.setText("");
			}
		
		} 
	}; 
	

	
	String way = "wx";
	
	/**
	 * null, "null", "0" and "" all count as logged out; the UID is read again once before
	 * LoginActivity is opened.
	 */
	public void Sumbit(){
		if(uid == null){
			uid = "0";
		}
		if(uid.equals("null") || uid.equals("0") || uid.equals("")){
			uid = user.getUID2();
			if(uid == null){
				uid = "0";
			}
		}
		if(uid.equals("null") || uid.equals("0") || uid.equals("")){
			Intent intent = new Intent(context, LoginActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			// NEW_TASK lets the context start the activity outside a task stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			context.startActivity(intent);
		}
		else{
			// The amount always comes from c_fee, because presets were copied into it on click.
			fee = c_fee.getText();
			if(fee.equals("")){
				Alert.show(context, "请输入充值金额");
				return;
			}
			
			// The loading popup opens before the channel call; PayWX closes it itself if WeChat is
			// missing.
			Pop.show(context, "loading", "请稍后");
			if(way.equals("wx")){
				PayWX();
			}
			if(way.equals("alipay")){
				PayAlipay();
			}
		}
		
	}
	

	public void PayAlipay(){
		String subject = "充值聊币 UID:"+ uid;
		// For uid 12 and fee 30 the body is "uid=12,fee=30,num=30".
		String body = "uid="+uid+",fee="+fee+",num="+fee;
		
		PayAlipay alipay = PayAlipay.getInstance(context);
		alipay.pay(uid, fee, subject, body);
	}
	
	public void PayWX(){
		IWXAPI api = WXAPIFactory.createWXAPI(this, "", true);
		api.registerApp("");
		// Stops before building the order when WeChat is not installed.
		if(! api.isWXAppInstalled()){
			Say.show(context, "info","您还未安装微信");
			Pop.close();
			return;
		}
		
		
		String subject = "充值聊币 UID:"+ uid;
		String body = "uid="+uid+",fee="+fee+",num="+fee;
		
		PayWeixin wx = PayWeixin.getInstance(context);
		wx.pay(uid, fee, subject, body);
	}
	
	public void SelectWay(String id){
		ImageView alipay = (ImageView) findViewById(R.id.radio_alipay);
		ImageView wx = (ImageView) findViewById(R.id.radio_wx);
		
		// Any id is stored as the way, but only "alipay" and "wx" change the icons.
		way = id;
		
		if(id.equals("alipay")){
			alipay.setImageResource(R.drawable.check_true);
			wx.setImageResource(R.drawable.check_false);
		}
		if(id.equals("wx")){
			alipay.setImageResource(R.drawable.check_false);
			wx.setImageResource(R.drawable.check_true);
		}
	}


	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.alipay:
			SelectWay("alipay");
			break;
		case R.id.wx:
			SelectWay("wx");
			break;
			
		// The submit button and the title button both start payment.
		case R.id.submit:
			Sumbit();
			break;
		case R.id.title_button:
			Sumbit();
			break;	
		
		}
	}
	
	public void Login() {
		
	}
 

	@Override
	public void onDestroy() {
		// A newer instance that set the field before this one was destroyed keeps its reference.
		if (PayActivity == this)
			PayActivity = null;
		super.onDestroy();
	}
}
