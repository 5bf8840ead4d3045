/*
 * Confirms a finished payment: onCreate shows the paid fee taken from the request, sets the 'vip'
 * cookie to 'yes', and finishes the pay and pay-way screens if their static references are still
 * set. The back and home buttons both close this screen and ask the home fragment, when it exists,
 * to reload its info; home first opens MainPage on its home tab.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.my.MyActivity;

import tools.User;

public class PaySuccessActivity extends MyActivity {

	User user;
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success);
		context = this;
		user = new User(this);

		TextView text = (TextView) findViewById(R.id.text);
        text.setText("成功支付" + user.Request("fee") + "元");

		user.setCookie("vip", "yes");
		
		if (PayActivity.PayActivity != null) {
			PayActivity.PayActivity.finish();
		}
		
		if (PayWayActivity.PayWayActivity != null) {
			PayWayActivity.PayWayActivity.finish();
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back){
			finish();
			if (HomeFragment.HomeFragment != null) {
				HomeFragment.HomeFragment.getInfo();
			}
		}
		if (id == R.id.home){
			Intent i = new Intent(context, MainPage.class);
			Bundle data = new Bundle();
			// MainPage gets the tab to select as the 'id' extra, here the main_home view id.
			data.putInt("id", R.id.main_home);
			i.putExtras(data);
			context.startActivity(i);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			finish();
			if (HomeFragment.HomeFragment != null) {
				HomeFragment.HomeFragment.getInfo();
			}
		}
	}
}
