package com.baidu.recog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

public class AutoCheck {
	private Context context;
	private Handler handler;
	private boolean enableOffline;
	private StringBuilder errors = new StringBuilder();

	public AutoCheck(Context context, Handler handler, boolean enableOffline) {
		this.context = context;
		this.handler = handler;
		this.enableOffline = enableOffline;
	}

	public void checkAsr(final Map<String, Object> params) {
		new Thread() {
			public void run() {
				synchronized (AutoCheck.this) {
					check(params);
				}
				Message msg = handler.obtainMessage(100, AutoCheck.this);
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void check(Map<String, Object> params) {
		String[] permissions = { Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET };
		for (String permission : permissions) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				errors.append("缺少权限: ").append(permission).append("\n");
			}
		}
		if (!enableOffline) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				errors.append("网络不可用，在线识别无法使用\n");
			}
		}
		Object timeout = params.get("vad.endpoint-timeout");
		if (timeout != null && !(timeout instanceof Integer)) {
			errors.append("vad.endpoint-timeout 应为整数\n");
		}
	}

	public String obtainErrorMessage() {
		if (errors.length() == 0) {
			return "检查通过";
		}
		return errors.toString();
	}
}
