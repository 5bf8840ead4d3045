// Stand-in for Aliyun OSS's PutObjectRequest (the OSS SDK is not available here).
package com.alibaba.sdk.android.oss.model;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

import java.util.Map;

public class PutObjectRequest {
	private final String bucketName;
	private final String objectKey;
	private final String uploadFilePath;
	private OSSProgressCallback<PutObjectRequest> progressCallback;

	public PutObjectRequest(String bucketName, String objectKey, String uploadFilePath) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
		this.uploadFilePath = uploadFilePath;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public String getUploadFilePath() {
		return uploadFilePath;
	}

	/** Callback vars go only with a server callback URL, which the app never sets, so none are sent. */
	public void setCallbackVars(Map<String, String> callbackVars) {
	}

	public OSSProgressCallback<PutObjectRequest> getProgressCallback() {
		return progressCallback;
	}

	public void setProgressCallback(OSSProgressCallback<PutObjectRequest> progressCallback) {
		this.progressCallback = progressCallback;
	}
}
