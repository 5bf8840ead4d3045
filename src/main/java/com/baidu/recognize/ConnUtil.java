package com.baidu.recognize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class ConnUtil {

	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	/**
	 * Reads the reply body of a finished request. Any status but 200 is a DemoException.
	 */
	public static String getResponseString(HttpURLConnection conn) throws IOException, DemoException {
		int code = conn.getResponseCode();
		if (code != 200) {
			throw new DemoException("http response code is " + code);
		}
		InputStream is = conn.getInputStream();
		try {
			return new String(getInputStreamContent(is), "UTF-8");
		} finally {
			is.close();
		}
	}

	public static byte[] getInputStreamContent(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}
}
