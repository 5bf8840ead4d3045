// Stand-in for Tencent QQ's com.tencent.tauth.IUiListener (the QQ SDK is not available here).
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
