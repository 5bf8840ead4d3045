// Stand-in for Aliyun OSS's OSSCustomSignerCredentialProvider (the OSS SDK is not available here).
package com.alibaba.sdk.android.oss.common.auth;

public abstract class OSSCustomSignerCredentialProvider {
	public abstract String signContent(String content);
}
