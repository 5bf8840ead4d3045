package com.jalvinor.qingsu.wxpay;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

	/**
	 * Posts body as text/xml and returns the reply body. A failure gives "" so the caller's XML
	 * parse finds no prepay_id.
	 */
	public static String post(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			if (body != null) {
				os.write(body.getBytes("ISO8859-1"));
			}
			os.close();
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while (is != null && (len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			if (is != null) is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("wxpay", "post: " + e.toString());
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
