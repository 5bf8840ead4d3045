package com.baidu.recognize;

import android.util.Base64;

public class Base64Util {
	public static char[] encode(byte[] content) {
		return Base64.encodeToString(content, Base64.NO_WRAP).toCharArray();
	}
}
