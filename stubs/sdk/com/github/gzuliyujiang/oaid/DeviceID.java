// Stand-in for the OAID library's DeviceID: no device advertising id is available here.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class DeviceID {

	public static boolean supportedOAID(Context context) {
		return false;
	}

	public static void getOAID(Context context, IGetter getter) {
		getter.onOAIDGetError(new Exception("OAID不可用"));
	}
}
