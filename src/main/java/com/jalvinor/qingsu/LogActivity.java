/*
 * Lists every file in the app cache's mqtt folder as a button and, on a tap, opens a reader screen
 * with that file's path as the "path" extra. After the list is built, LostShow is called on the
 * MQTT helper. The title button instead clears the MQTT log, uploads the chat bill and the MQTT
 * log, and calls LostClear, in that order.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chat.ChatBill;
import com.calnozo.MqttLog;
import com.calnozo.MqttUtils;
import com.my.MyActivity;

import java.io.File;
import java.io.FileInputStream;

public class LogActivity extends MyActivity {
	Context context;
	
	LinearLayout c_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		
		c_list=(LinearLayout) findViewById(R.id.c_list);
		
		context=this;
		
		initFiles();
		
		MqttUtils.getInstance(context).LostShow();
	}
	
	public void initFiles() {
		String path = context.getCacheDir().getAbsolutePath() + "/mqtt/";
		File dir = new File(path);
		File[] listFile = dir.listFiles();
		// listFiles returns null when the folder is absent or unreadable, which leaves the list
		// empty.
		if (listFile == null)
			return;
		for (int i = 0; i < listFile.length; i++) {
			File file = listFile[i];
			String filePath = file.getPath().toLowerCase();
			String fileName = file.getName();
			Button button=new Button(context);
			button.setText(fileName);
			// The lowercased path is carried in the content description for the click handler.
			button.setContentDescription(filePath);
			c_list.addView(button);
			button.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * Reads the whole file into a buffer sized to its length with one read call and decodes it as
	 * UTF-8. Any exception yields an empty string.
	 */
	public String ReadLog(String filePath) {
		String data = "";
		try {
			File file = new File(filePath);
			byte[] buffer = new byte[(int) file.length()];
			try (FileInputStream stream=new FileInputStream(file)) {
				stream.read(buffer);
			}
			data = new String(buffer, "UTF-8");
		} catch (Exception e) {
		}
		return data;
	}
	
	View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String path=v.getContentDescription().toString();
			Intent mIntent=new Intent(context,LogReadActivity.class);
			Bundle mBundle=new Bundle();
			mBundle.putString("path", path);
			mIntent.putExtras(mBundle);
			context.startActivity(mIntent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
	
	public void onClick(View v){
		if(v.getId()==R.id.title_button){
			MqttLog.getInstance(context).clear();
			ChatBill.getInstance(context).upload();
			MqttLog.getInstance(context).upload();
			MqttUtils.getInstance(context).LostClear();
		}
	}
}
