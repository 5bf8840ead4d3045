// Stand-in for NetEase quick login's QuickLoginTokenListener (the SDK is not available here).
package com.netease.nis.quicklogin.listener;

public interface QuickLoginTokenListener {
	void onGetTokenSuccess(String accessCode, String response);

	void onGetTokenError(String accessCode, String response);
}
