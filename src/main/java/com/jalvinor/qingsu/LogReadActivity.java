/*
 * Shows the text of the file whose path arrives as the "path" value read through User.Request,
 * using the same whole-file UTF-8 read as the log list screen.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.my.MyActivity;

import java.io.File;
import java.io.FileInputStream;

import tools.User;

public class LogReadActivity extends MyActivity {
	Context context;
	User user;
	TextView c_log;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_read);
		
		context=this;
		user=new User(this);
		
		c_log=(TextView) findViewById(R.id.c_log);
		
		String content=ReadLog(user.Request("path"));
		c_log.setText(content);
	}
	public String ReadLog(String filePath) {
		String data = "";
		try {
			File file = new File(filePath);
			// A missing file reports zero length, then fails to open, so the view shows an empty
			// string.
			byte[] buffer = new byte[(int) file.length()];
			try (FileInputStream stream=new FileInputStream(file)) {
				stream.read(buffer);
			}
			data = new String(buffer, "UTF-8");
		} catch (Exception e) {
		}
		return data;
	}
}
