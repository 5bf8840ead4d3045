// Stand-in for Aliyun OSS's ServiceException (the OSS SDK is not available here).
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}
}
