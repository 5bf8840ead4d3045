/*
 * When the broadcast arrives, builds a WeChat API object from the receiving context and registers
 * the app ID with WeChat.
 */
package com.jalvinor.qingsu.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	// 将该app注册到微信
	final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
	api.registerApp("YOUR_WX_APP_ID");
	}
}
