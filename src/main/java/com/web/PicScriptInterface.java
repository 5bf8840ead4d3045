/*
 * Exposes a show call to the picture page's JavaScript, which hands the chosen picture to
 * PicListActivity.select.
 */
package com.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class PicScriptInterface {
	PicListActivity activity;
	Context context;

	@JavascriptInterface
	public void show(String picId, String path, String text) {
		activity.select(picId, path, text);
	}

	public PicScriptInterface(PicListActivity picList) {
		context = picList;
		activity = picList;
	}
}
