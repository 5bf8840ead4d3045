// Stand-in for NetEase one-tap (carrier) login: there is no SIM here, so no number is found
// and the app falls back to its SMS code login.
package com.netease.nis.quicklogin;

import android.content.Context;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

public class QuickLogin {
	private static final String NO_NUMBER = "未取到本机号码";
	private static QuickLogin instance;

	public static synchronized QuickLogin getInstance() {
		if (instance == null) instance = new QuickLogin();
		return instance;
	}

	public void init(Context context, String businessId) {
	}

	public void setDebugMode(boolean debug) {
	}

	public void setUnifyUiConfig(UnifyUiConfig config) {
	}

	/** No carrier network: 0 is none of the carriers 1-3 that tools.LoginPhone maps. */
	public int checkNetWork(Context context) {
		return 0;
	}

	public void prefetchMobileNumber(QuickLoginPreMobileListener listener) {
		listener.onGetMobileNumberError("", NO_NUMBER);
	}

	public void onePass(QuickLoginTokenListener listener) {
		listener.onGetTokenError("", NO_NUMBER);
	}

	/** No one-tap page is ever shown, so there is none to close. */
	public void quitActivity() {
	}
}
