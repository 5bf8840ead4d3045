// Stand-in for Aliyun OSS's OSSProgressCallback (the OSS SDK is not available here).
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<T> {
	void onProgress(T request, long currentSize, long totalSize);
}
