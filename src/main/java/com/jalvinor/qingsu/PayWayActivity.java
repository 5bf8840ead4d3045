/*
 * Lets the user pick Alipay or WeChat for a top-up whose fee and bean count come from the request
 * and are shown on screen. The choice is kept in way, which the two option rows switch while also
 * swapping the check images. The submit button then opens the matching payment screen with the
 * same name, remark and fee extras. A static self-reference lets the success screen finish this
 * one.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.AlipayActivity;
import com.my.MyActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalvinor.qingsu.wxpay.PayWXActivity;

import tools.Say;
import tools.User;

public class PayWayActivity extends MyActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
	 * destroying an older instance does not wipe a newer one's reference.
	 */
	public static PayWayActivity PayWayActivity;
	public Context context;
	User user; String uid = "";
	String fee = "";
	String sum = "";
	
	String way = "alipay";
	ImageView radio_alipay;
	ImageView radio_weixin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_way);
		PayWayActivity = this;
		context = this;
		user = new User(this);
		uid = user.getUID(); 
		
		fee = user.Request("fee");
		sum = user.Request("sum");
		
		TextView c_fee = (TextView) findViewById(R.id.c_fee);
		TextView c_sum = (TextView) findViewById(R.id.c_sum);
		radio_alipay = (ImageView) findViewById(R.id.radio_alipay);
		radio_weixin = (ImageView) findViewById(R.id.radio_weixin);
		
		c_fee.setText(fee + "元");
		c_sum.setText("充值" + sum + "云豆");
	}
	
	public void Sumbit() {

	}
	
	//支付宝支付方式
	public void PayAlipay(){
		Intent i = new Intent(context,AlipayActivity.class);
		Bundle b = new Bundle();
		b.putString("name", "充值云倾诉 UID:" + uid);//商品名称desc
		// The remark packs the order into one string; for example uid 42, fee 10 and sum 100 give
		// uid=42,fee=10,num=100.
		b.putString("remark", "uid=" + uid + ",fee=" + fee + ",num=" + sum);
		b.putString("fee", fee);
		i.putExtras(b);
		context.startActivity(i);
		((Activity)context).overridePendingTransition(0, 0);
	}
	
	//微信支付方式
	public void PayWX(){
		IWXAPI api = WXAPIFactory.createWXAPI(this, "", true);
        api.registerApp("");
		boolean isWXAppInstalled = api.isWXAppInstalled();
		// When WeChat is not installed the user only sees a message, and no payment screen opens.
		if(!isWXAppInstalled){
			Say.show(context, "info", "您还未安装微信");
			return;
		}
		//发起支付流程
		Intent i = new Intent(context,PayWXActivity.class);
		Bundle b = new Bundle();
		b.putString("name", "充值云倾诉 UID:" + uid);//商品名称desc
		b.putString("remark", "uid=" + uid + ",fee=" + fee + ",num=" + sum);
		b.putString("fee", fee);
		i.putExtras(b);
		context.startActivity(i);
		((Activity)context).overridePendingTransition(0, 0);

	}
	
	public void onClick(View v) {
    	int id = v.getId();

		if (id == R.id.submit) {
			//提交支付
			if (way.equals("alipay")) PayAlipay();
			if (way.equals("weixin")) PayWX();
		}
		
		if (id == R.id.alipay) {
			way = "alipay";
			radio_alipay.setImageResource(R.drawable.check_true);
			radio_weixin.setImageResource(R.drawable.check_false);
		}
		if (id == R.id.weixin) {
			way = "weixin";
			radio_alipay.setImageResource(R.drawable.check_false);
			radio_weixin.setImageResource(R.drawable.check_true);
		}
		

    }
	

	@Override
	public void onDestroy() {
		if (PayWayActivity == this)
			PayWayActivity = null;
		super.onDestroy();
	}
}
