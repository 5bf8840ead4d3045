/*
 * Shows the "direct" cookie as an on/off switch. onCreate sets the switch and its remark from the
 * stored value, and each tap flips the switch, stores "yes" or "no" and updates the remark.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.my.MyActivity;
import com.my.MySwitch;

import tools.User;

public class DirectActivity extends MyActivity
{
	Context context;
	MySwitch switch_phone;

	User user;
	String url="";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.direct);
		context=this;
		user = new User(this);  
		
		switch_phone=(MySwitch) findViewById(R.id.switch_phone);

		String direct=user.getCookie2("direct");
		// Any value other than "yes", including an empty one, shows as off.
		if(direct.equals("yes"))
		{
			switch_phone.setChecked(true);
			switch_phone.setRemark("开启定向推送");
		}
		else
		{
			switch_phone.setChecked(false);
			switch_phone.setRemark("关闭定向推送");			
		}
		switch_phone.setListener(phone_listener);
	}
	
	View.OnClickListener phone_listener=new View.OnClickListener()
	{@Override public void onClick(View v)
	{
		// The listener toggles the switch itself by inverting its current checked state.
		if(switch_phone.getChecked())
		{
			switch_phone.setChecked(false);
			user.setCookie("direct","no");
			switch_phone.setRemark("关闭定向推送");
		}
		else
		{
			switch_phone.setChecked(true);
			user.setCookie("direct","yes");
			switch_phone.setRemark("开启定向推送");
		}
	}};
}
