/*
 * Lets the user pick photos for a post. The upload button asks PhotoPermission to check
 * permissions, and its Permit callback opens PhotosActivity for request 102. A reply with result
 * code 9 carries an Album in its extras, and its size is shown as a toast. Network failures reach
 * the handler as message -1.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.my.MyActivity;
import com.bramerel.Album;
import com.bramerel.PhotoPermission;

import tools.MyToast;
import tools.User;

public class SayAddActivity extends MyActivity {

	String response, sid;
	Context context;
	User user;
	PhotoPermission photoPermission;
	String uid = "";

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.say_add);

		context = this;
		user = new User(context);
		uid = user.getUID();
		sid = user.getSID();

		photoPermission = new PhotoPermission(context);
		PhotoPermission.PermitListener permitListener = new PhotoPermission.PermitListener() {
			@Override
			public void Permit() {
				// The picker is started from a runnable posted 30 ms later, not directly inside
				// the Permit callback.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(context, PhotosActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("act", "msg");
						bundle.putString("type", "head");
						intent.putExtras(bundle);
						startActivityForResult(intent, 102);
					}
				}, 30);
			}
		};
		photoPermission.setPermitListener(permitListener);
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.upload:
			photoPermission.checkPermissions();
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every permission result shows its request code as a toast. Only code 2 is forwarded to
		// PhotoPermission, and the superclass still receives all of them.
		MyToast.show(context, requestCode + "");
		if (requestCode == 2) {
			photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 102 with result code 9 is read. Any other result, such as a cancel, goes
		// only to the superclass.
		if (requestCode == 102 && resultCode == 9) {
			Bundle extras = data.getExtras();
			Album album = (Album) extras.get("album");
			MyToast.show(context, album.size() + "");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
