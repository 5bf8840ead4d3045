// Stand-in for NetEase quick login's ClickEventListener (the SDK is not available here).
package com.netease.nis.quicklogin.listener;

public interface ClickEventListener {
	void onClick(int position, int state);
}
