/*
 * Signs the user out by clearing the sid, uid, role, gender and new_letter cookies, setting
 * login_act to "MainActivity", then opening LoginActivity with an empty bundle, so it starts in
 * the default code mode, and finishing itself.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tools.User;

public class LogoutActivity extends Activity {
	
	User user;
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);
		
		context=this;
		user=new User(LogoutActivity.this);
		user.setCookie("sid",null);
		user.setCookie("uid",null);
		user.setCookie("role",null);
		user.setCookie("gender",null);
		user.setCookie("new_letter",null);
		user.setCookie("login_act","MainActivity");
		
		Intent intent=new Intent(context,LoginActivity.class);
		Bundle bundle=new Bundle();
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		finish();
	}
}
