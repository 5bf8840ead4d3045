// Stand-in for NetEase quick login's QuickLoginPreMobileListener (the SDK is not available here).
package com.netease.nis.quicklogin.listener;

public interface QuickLoginPreMobileListener {
	void onGetMobileNumberSuccess(String YDToken, String mobileNumber);

	void onGetMobileNumberError(String YDToken, String msg);
}
