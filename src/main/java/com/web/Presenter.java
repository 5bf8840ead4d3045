package com.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Presenter {
	static final int FILE_CHOOSER = 1001;
	static final String APP_SCHEME = "yunqingsu://";

	IBrowserUi ui;
	Activity activity;
	WappParams params;
	int type = 0;
	ValueCallback<Uri[]> fileCallback;

	public Presenter(IBrowserUi ui) {
		this.ui = ui;
		PreloadController.LOCAL_PATH = ui.getContext().getFilesDir().getAbsolutePath() + "/preload";
	}

	/**
	 * Type 0 is an ordinary web page, which gets JavaScript and DOM storage.
	 */
	public void doWappSupport(int type) {
		this.type = type;
	}

	public void setWebView(WebView webView, WappParams params) {
		this.params = params;
		if (type == 0) {
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
		}
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				ui.updateProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				ui.setTitle(title);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams chooserParams) {
				if (activity == null) {
					return false;
				}
				if (fileCallback != null) {
					fileCallback.onReceiveValue(null);
				}
				fileCallback = callback;
				try {
					activity.startActivityForResult(chooserParams.createIntent(), FILE_CHOOSER);
				} catch (ActivityNotFoundException e) {
					fileCallback = null;
					return false;
				}
				return true;
			}
		});
	}

	public void onCreate(Activity activity) {
		this.activity = activity;
		if (params != null) {
			ui.setTitle(params.mTitle);
		}
	}

	public void onResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != FILE_CHOOSER || fileCallback == null) {
			return;
		}
		fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
		fileCallback = null;
	}

	/**
	 * The app's own links (yunqingsu://Class?k=v) open the screen they name instead of loading in
	 * the page; every other URL is left to the web view.
	 */
	public boolean interceptUrl(String url) {
		if (url == null || !url.startsWith(APP_SCHEME)) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			ui.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
}
