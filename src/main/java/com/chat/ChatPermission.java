package com.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.dialog.MsgDialog;
import com.dialog.MsgDialog.MsgDialogListener;

import tools.PermitFloat;

/**
 * Asks for RECORD_AUDIO before a call and calls listener.start() once it is granted. The host
 * Activity forwards its results for request code 1 to onRequestPermissionsResult.
 */
public class ChatPermission {

	public PermissionListener listener;
	Context context;
	// Code 1 is also used by the voice message button, so only a result this class asked for counts.
	boolean asked = false;

	static final String[] PERMISSIONS = new String[] {
			Manifest.permission.RECORD_AUDIO
	};

	/**
	 * The context must be an Activity, because permissions are requested through it.
	 */
	public ChatPermission(Context c) {
		context = c;
	}

	public void SetPermissionListener(PermissionListener l) {
		listener = l;
	}

	public void Check() {
		// Below API 23 permissions are granted at install.
		if (android.os.Build.VERSION.SDK_INT < 23) {
			listener.start();
			return;
		}
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			PermitFloat.getInstance(context).show(context, "麦克风权限说明", "用于语音通话，录制语音回答，语音提问，录制语音介绍等录音或通讯场景");
			asked = true;
			ActivityCompat.requestPermissions((Activity) context, PERMISSIONS, 1);
			return;
		}
		listener.start();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1 && asked) {
			asked = false;
			PermitFloat.getInstance(context).close();
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				listener.start();
			} else if (permissions.length > 0) {
				// No rationale after a denial means "don't ask again": only the Settings page can
				// grant it then.
				if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[0])) {
					Fail();
				} else {
					Ask();
				}
			}
		}
	}

	public void Fail() {
		MsgDialog dlg = new MsgDialog(context, "权限", "请允许麦克风权限，才能语音通话", "取消", "确定");
		dlg.listener = new MsgDialogListener() {
			@Override
			public void Select(String opt) {
				if (opt.equals("ok")) {
					Uri packageURI = Uri.parse("package:" + context.getPackageName());
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					context.startActivity(intent);
				}
			}
		};
		dlg.show();
	}

	public void Ask() {
		MsgDialog dlg = new MsgDialog(context, "权限", "请允许麦克风权限，才能语音通话", "取消", "确定");
		dlg.listener = new MsgDialogListener() {
			@Override
			public void Select(String opt) {
				if (opt.equals("ok")) {
					asked = true;
					ActivityCompat.requestPermissions((Activity) context, PERMISSIONS, 1);
				}
			}
		};
		dlg.show();
	}

	public interface PermissionListener {
		public void start();
	}
}
