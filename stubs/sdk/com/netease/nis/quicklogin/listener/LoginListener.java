// Stand-in for NetEase quick login's LoginListener (the SDK is not available here).
package com.netease.nis.quicklogin.listener;

import android.widget.Button;
import android.widget.TextView;

public interface LoginListener {
	boolean onDisagreePrivacy(TextView privacyTextView, Button loginButton);
}
