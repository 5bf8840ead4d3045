/*
 * Shows three privacy switches (hide, hide_foot, hide_rich) and keeps them in step with the
 * server. onCreate starts a background fetch of the user's current settings; handler parses the
 * JSON on the main thread and sets each switch together with a server-supplied label. Each tap
 * flips its switch, sends the new "yes" or "no" for that key through FileUpdateOne.Do and shows
 * the matching label.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.my.Load;
import com.my.MyActivity;
import com.my.MySwitch;

import org.json.JSONException;
import org.json.JSONObject;

import tools.FileUpdateOne;
import tools.User;
import tools.myURL;

public class HideActivity extends MyActivity {

	/**
	 * Handler message code for a successful fetch; -1 signals failure.
	 */
	static final int INFO = 1;

	MySwitch switch_hide;
	MySwitch switch_foot;
	MySwitch switch_rich;

	User user;

	String sid;
	String uid;

	Context context;

	String url = "";

	String response = "";

	FileUpdateOne one;

	String role = "";

	/**
	 * Labels shown under each switch come from the server and stay empty until getInfo2 succeeds,
	 * so a tap before loading shows an empty label.
	 */
	String hide_yes = "";
	String hide_no = "";

	String foot_yes = "";
	String foot_no = "";

	String rich_yes = "";
	String rich_no = "";

	/**
	 * The raw "yes"/"no" values fetched from the server.
	 */
	String hide;
	String hide_foot;
	String hide_rich;

	/**
	 * The current checked state decides the new value: checked becomes "no", unchecked becomes
	 * "yes".
	 */
	View.OnClickListener hide_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (switch_hide.getChecked()) { // yes
				switch_hide.setChecked(false);

				one.Do("hide", "no");
				switch_hide.setRemark(hide_no);
			} else {
				switch_hide.setChecked(true);

				one.Do("hide", "yes");
				switch_hide.setRemark(hide_yes);


				// Turning hide on also shows rich as checked with its yes label, but only the
				// "hide" key is sent. Turning hide off leaves rich as it is.
				switch_rich.setChecked(true);
				switch_rich.setRemark(rich_yes);
			}
		}
	};

	View.OnClickListener foot_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (switch_foot.getChecked()) { // yes
				switch_foot.setChecked(false);

				one.Do("hide_foot", "no");
				switch_foot.setRemark(foot_no);
			} else {
				switch_foot.setChecked(true);

				one.Do("hide_foot", "yes");
				switch_foot.setRemark(foot_yes);
			}
		}
	};

	View.OnClickListener rich_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (switch_rich.getChecked()) { // yes
				switch_rich.setChecked(false);

				one.Do("hide_rich", "no");
				switch_rich.setRemark(rich_no);
			} else {
				switch_rich.setChecked(true);

				one.Do("hide_rich", "yes");
				switch_rich.setRemark(rich_yes);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hide);

		context = this;

		user = new User(this);
		sid = user.getSID();
		uid = user.getUID();

		url = getString(R.string.server) + "home/hide.jsp?uid=" + uid;
		// The fetch starts before the switches are looked up. This is safe because handler runs on
		// the main thread, so its message is handled only after onCreate returns.
		getInfo();

		switch_hide = (MySwitch) findViewById(R.id.switch_hide);
		switch_foot = (MySwitch) findViewById(R.id.switch_foot);
		switch_rich = (MySwitch) findViewById(R.id.switch_rich);

		switch_hide.setListener(hide_listener);
		switch_foot.setListener(foot_listener);
		switch_rich.setListener(rich_listener);

		one = new FileUpdateOne(context, sid);

	}

	public void onClick(View v) {
		// The title button opens the current user's own page.
		if (v.getId() == R.id.title_button)
			Page();
	}

	public void Page() {
		Intent in = new Intent(context, UserActivity.class);
		Bundle data = new Bundle();
		data.putString("uid", uid);
		in.putExtras(data);
		context.startActivity(in);
		this.overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}

	public void getInfo() {
		Load.show(context);
		new Thread() {
			public void run() {
				response = myURL.get(url);
				// The literal "error" reply is treated as a network failure.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				Load.close();
				user.NetError();
				break;

			case INFO:
				getInfo2();
				break;

			}
		}
	};

	/**
	 * All keys are read before any switch is touched. If a key is missing, a network error is
	 * shown and no switch is updated.
	 */
	public void getInfo2() {
		Load.close();

		JSONObject json = null;

		try {
			json = new JSONObject(response);

			hide = json.getString("hide");
			hide_foot = json.getString("hide_foot");
			hide_rich = json.getString("hide_rich");

			hide_yes = json.getString("hide_yes");
			hide_no = json.getString("hide_no");

			foot_yes = json.getString("foot_yes");
			foot_no = json.getString("foot_no");

			rich_yes= json.getString("rich_yes");
			rich_no = json.getString("rich_no");

			// A switch is set to checked only for "yes"; any other value leaves its checked state
			// unchanged and shows the no label.
			if(hide.equals("yes")){
				switch_hide.setChecked(true);
				switch_hide.setRemark(hide_yes);
			}else{
				switch_hide.setRemark(hide_no);
			}

			if(hide_foot.equals("yes")){
				switch_foot.setChecked(true);
				switch_foot.setRemark(foot_yes);
			}else{
				switch_foot.setRemark(foot_no);
			}

			if(hide_rich.equals("yes")){
				switch_rich.setChecked(true);
				switch_rich.setRemark(rich_yes);
			}else{
				switch_rich.setRemark(rich_no);
			}

		} catch (JSONException e) {
			// Reached for malformed JSON as well as a missing key; the switches keep their current
			// state.
			user.NetError();
		}
	}

}
