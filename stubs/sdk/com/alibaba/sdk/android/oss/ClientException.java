// Stand-in for Aliyun OSS's ClientException (the OSS SDK is not available here).
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {

	public ClientException(Throwable cause) {
		super(cause);
	}
}
