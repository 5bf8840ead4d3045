package com.jalvinor.qingsu;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tools.MyToast;

/**
 * Downloads the APK that Action.Do names ("download:" URLs) in the background, keeping how far it
 * has got for MainPage's DownloadBar, then hands the file to the system's installer.
 */
public class DownLoadService extends Service {
	Handler handler;
	/** The download under way: bytes so far and in all (0 when the server gives no length). */
	public static boolean running = false;
	public static long load = 0, total = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		handler = new Handler(Looper.getMainLooper());
		final String url = intent == null ? null : intent.getStringExtra("url");
		if (url == null || url.equals("")) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		if (running) {
			return START_NOT_STICKY;
		}
		running = true;
		load = 0;
		total = 0;
		if (MainPage.downloadBar != null) {
			MainPage.downloadBar.Time();
		}
		new Thread() {
			public void run() {
				final File file = download(url);
				handler.post(new Runnable() {
					public void run() {
						if (file == null) {
							MyToast.show(DownLoadService.this, "下载失败，请稍后重试");
						} else {
							install(file);
						}
						running = false;
						stopSelf();
					}
				});
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * The file is written under a temporary name and renamed when complete, so a broken download
	 * is never offered for install. Null on any failure.
	 */
	File download(String url) {
		HttpURLConnection conn = null;
		try {
			File dir = new File(getFilesDir(), "apk");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, "update.apk");
			File temp = new File(dir, "update.apk.tmp");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			total = Math.max(0, conn.getContentLength());
			try (InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(temp)) {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					load += len;
				}
			}
			if (file.exists()) {
				file.delete();
			}
			return temp.renameTo(file) ? file : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The app's FileProvider (authority package + ".provider", as in CameraUtils) must cover
	 * files/apk.
	 */
	void install(File file) {
		try {
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (Exception e) {
			MyToast.show(this, "无法打开安装程序");
		}
	}
}
