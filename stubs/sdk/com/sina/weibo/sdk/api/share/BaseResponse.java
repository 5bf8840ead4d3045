// Stand-in for the Weibo SDK's BaseResponse (the SDK is not available here).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
}
