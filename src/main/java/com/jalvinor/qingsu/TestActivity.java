/*
 * Test screen that stores uid "123" as a cookie through User when created, and shows a success
 * toast for any click routed to onClick.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import tools.MyToast;
import tools.User;

public class TestActivity extends Activity{

	Context context;
	User user;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.test);
		context = this;
		user=new User(this);
		user.setCookie("uid","123");
	}

	public void f(){
		MyToast.showOK(context,"登录成功");
	}

	public void onClick(View view){
		f();
	}

}
