// Stand-in for the OAID library's DeviceIdentifier: no device advertising id is available here.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class DeviceIdentifier {

	public static String getOAID(Context context) {
		return "";
	}
}
