/*
 * Shows a redirect screen that starts WeChat auth with state "pay" and holds itself in a static
 * field so the WeChat callbacks can close it.
 */
package com.jalvinor.qingsu.wxapi;

import android.content.Context;
import android.os.Bundle;

import com.my.MyActivity;
import com.jalvinor.qingsu.R;

import tools.BarUtils;

public class WXRedirectActivity extends MyActivity {

	public static WXRedirectActivity WXRedirectActivity;
	Context context;
   	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_redirect);
        WXRedirectActivity = this;
		context = this;
    	BarUtils.setBarWhite(this);
		WXLogin.getInstance(context).start("pay");
    }

	@Override
	public void onDestroy() {
		// Cleared only while it still points here, so a newer instance keeps its reference.
		if (WXRedirectActivity == this)
			WXRedirectActivity = null;
		super.onDestroy();
	}
}
