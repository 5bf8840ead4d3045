// Stand-in for the Alipay SDK's PayTask: there is no Alipay here, so every payment answers
// unpaid (6001, the user cancelled) unless a test plays the provider.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	/** Set only by test code, to play the payment provider; nothing else may set it. */
	public static Provider provider;

	public interface Provider {
		Map<String, String> payV2(String orderInfo);
	}

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		if (provider != null) return provider.payV2(orderInfo);
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		result.put("memo", "用户取消");
		return result;
	}
}
