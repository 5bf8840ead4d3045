package com.web;

import android.webkit.URLUtil;

public class Utils {

	public static boolean isStrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isUrlValid(String url) {
		return !isStrEmpty(url) && URLUtil.isValidUrl(url);
	}
}
