package com.alipay;

import android.os.Bundle;

import com.my.MyActivity;
import com.my.Pop;
import com.pay.PayAlipay;
import com.jalvinor.qingsu.R;

public class AlipayActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_alipay);
		String name = user.Request("name");
		String remark = user.Request("remark");
		String fee = user.Request("fee");
		Pop.show(context, "loading", "请稍后");
		new PayAlipay(this).pay(user.getUID2(), fee, name, remark);
	}
}
