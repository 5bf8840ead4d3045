/*
 * Receives WeChat Pay's result and finishes the payment screens. The WeChat API parses the
 * launching or re-delivered intent and calls onResp, which acts only on pay responses: code 0
 * opens PaySuccessActivity with the static fee, -2 reports a cancel, and anything else reports an
 * error.
 */
package com.jalvinor.qingsu.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.my.MyActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalvinor.qingsu.PaySuccessActivity;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.wxpay.PayWXActivity;

import tools.Act;
import tools.App;
import tools.MyToast;
import tools.User;

public class WXPayEntryActivity extends MyActivity implements IWXAPIEventHandler{
	
	private static final String TAG = "123";
	
    private IWXAPI api;
    
    public static String app_id = "";
    Context context; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_alipay);
        context = this;
        
        // Uses the static app_id, so it must be set before WeChat opens this activity.
        api = WXAPIFactory.createWXAPI(this, app_id);
        user = new User(context);
        api.handleIntent(getIntent(), this);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When WeChat reuses this activity, the new intent holds the new result, so it is stored
		// and handled again.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}
	
	User user;
	
	/**
	 * Logs the payment as "weixin:" plus fee through Act, then closes this activity and
	 * PayWXActivity_2 if it still exists.
	 */
	public void Success() {
	
		Intent intent = new Intent(context,
				PaySuccessActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fee", fee);
		intent.putExtras(bundle);
		context.startActivity(intent);
		
		Act.getInstance(context).add("pay", "weixin:"+fee);
		 
		finish();
		if (PayWXActivity.PayWXActivity_2 != null) PayWXActivity.PayWXActivity_2.finish();
	}
	                    
	public static String fee = "";
	/**
	 * Closes the payment screens by class name through App.
	 */
	public void Close() {
				 
		App.getInstance().closeActvity("com.jalvinor.qingsu.PayActivity");
		App.getInstance().closeActvity("com.jalvinor.qingsu.PayWayActivity");
		App.getInstance().closeActvity("com.jalvinor.qingsu.wxpay.PayWXActivity");
		App.getInstance().closeActvity("com.jalvinor.qingsu.wxapi.WXPayEntryActivity"); 
	}

	@Override
	public void onResp(BaseResp resp) {
		
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            
			switch (resp.errCode) {
			case 0:
				Success();
				break;
				
			case -2://支付取消
				MyToast.show2(context, "支付取消");
				finish();
				break;
				            	
			default:
				MyToast.show2(context, "支付出错");
				finish();
				break;
			}
        }
	}
}
