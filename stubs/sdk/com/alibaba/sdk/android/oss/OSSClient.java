// Stand-in for Aliyun OSS's OSSClient: it really uploads, with a plain HTTP PUT of the file to
// <endpoint>/<bucket>/<objectKey> on the replacement server.
package com.alibaba.sdk.android.oss;

import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OSSClient implements OSS {
	private static final String CONTENT_TYPE = "application/octet-stream";

	private final String endpoint;
	private final OSSCustomSignerCredentialProvider credentialProvider;

	public OSSClient(Context context, String endpoint, OSSCustomSignerCredentialProvider credentialProvider) {
		this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
		this.credentialProvider = credentialProvider;
	}

	@Override
	public void asyncPutObject(final PutObjectRequest request, final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					String eTag = put(request);
					callback.onSuccess(request, new PutObjectResult(eTag));
				} catch (IOException e) {
					callback.onFailure(request, new ClientException(e), null);
				} catch (ServiceException e) {
					callback.onFailure(request, null, e);
				}
			}
		}.start();
	}

	/** Sends the file and returns its ETag, the hex MD5 of its bytes. */
	private String put(PutObjectRequest request) throws IOException, ServiceException {
		byte[] body = readFile(request.getUploadFilePath());
		byte[] md5 = md5(body);
		String resource = "/" + request.getBucketName() + "/" + request.getObjectKey();

		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date());
		String contentMd5 = Base64.encodeToString(md5, Base64.NO_WRAP);
		String authorization = credentialProvider.signContent("PUT\n" + contentMd5 + "\n" + CONTENT_TYPE + "\n" + date + "\n" + resource);

		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + resource).openConnection();
		try {
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			conn.setRequestProperty("Content-Type", CONTENT_TYPE);
			conn.setRequestProperty("Content-MD5", contentMd5);
			conn.setRequestProperty("Date", date);
			if (authorization != null && authorization.length() > 0) {
				conn.setRequestProperty("Authorization", authorization);
			}
			OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
			OutputStream out = conn.getOutputStream();
			int sent = 0;
			while (sent < body.length) {
				int n = Math.min(8192, body.length - sent);
				out.write(body, sent, n);
				sent += n;
				if (progress != null) progress.onProgress(request, sent, body.length);
			}
			out.close();
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new ServiceException("HTTP " + code + " " + conn.getResponseMessage());
			}
		} finally {
			conn.disconnect();
		}

		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) throw new IOException("file shrank while reading: " + path);
				read += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
