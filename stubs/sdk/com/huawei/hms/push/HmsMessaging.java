// Stand-in for Huawei's HmsMessaging: HMS is not available here, so every topic change fails.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;

public class HmsMessaging {

	public static HmsMessaging getInstance(Context context) {
		return new HmsMessaging();
	}

	public Task<Void> subscribe(String topic) {
		return new Task<Void>(new ApiException("HMS不可用"));
	}

	public Task<Void> unsubscribe(String topic) {
		return new Task<Void>(new ApiException("HMS不可用"));
	}
}
