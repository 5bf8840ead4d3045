/*
 * A service that, on each start command, shows a MsgNotice with fixed literal values and returns
 * the default start result.
 */
package com.ralvatia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MsgFloatService extends Service {

	Context context;

	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);

	}
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		MsgNotice.getInstance(context).show("1001","head","title","content");
		return super.onStartCommand(intent, flags, startId);
	}
	public void Act(Intent intent) {
		if(intent == null) {
			return;
		}
		if(intent.getExtras() == null) {

		}
	}

	public void close() {

		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}
}
