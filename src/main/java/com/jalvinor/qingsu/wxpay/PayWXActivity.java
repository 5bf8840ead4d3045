package com.jalvinor.qingsu.wxpay;

import android.os.Bundle;

import com.my.MyActivity;
import com.my.Pop;
import com.pay.PayWeixin;
import com.jalvinor.qingsu.R;

public class PayWXActivity extends MyActivity {
	public static PayWXActivity PayWXActivity_2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayWXActivity_2 = this;
		setContentView(R.layout.pay_alipay);
		String name = user.Request("name");
		String remark = user.Request("remark");
		String fee = user.Request("fee");
		Pop.show(context, "loading", "请稍后");
		new PayWeixin(this).pay(user.getUID2(), fee, name, remark);
	}

	@Override
	protected void onDestroy() {
		if (PayWXActivity_2 == this) PayWXActivity_2 = null;
		super.onDestroy();
	}
}
