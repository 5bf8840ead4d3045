// Stand-in for the old WeChat open SDK's WXWebpageObject (the SDK is not available here).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
