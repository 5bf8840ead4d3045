/*
 * Shows the saved MQTT log file as HTML text on a screen whose title button clears the view.
 */
package com.jalvinor.qingsu;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.my.MyActivity;

import java.io.File;
import java.io.FileInputStream;

public class MqttActivity extends MyActivity {

	TextView c_log;

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mqtt);
		c_log = findViewById(R.id.c_log);
		String log = ReadLog("/data/user/0/com.jalvinor.qingsu/cache/log/mqtt.txt");
		c_log.setText(Html.fromHtml(log));
	}

	public String ReadLog ( String file) {
		try {
			String result = "";

			File file1 = new File(file);
			// The buffer is sized from the file length; a missing file or any read error makes
			// ReadLog return "", so the view stays empty.
			byte[] buffer = new byte[(int) file1.length()];
			try (FileInputStream in = new FileInputStream(file1)) {
				in.read(buffer);
			}
			result = new String(buffer, "UTF-8");
			return result;
		} catch (Exception e) {
			return "";
		}
	}

	public void onClick ( View v) {

		switch (v.getId()) {
		case R.id.title_button:
			// Only the displayed text is cleared; the log file itself is left untouched.
			c_log.setText("");
			break;
		}
	}

}
