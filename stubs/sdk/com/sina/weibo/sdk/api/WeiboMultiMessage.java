// Stand-in for the Weibo SDK's WeiboMultiMessage (the SDK is not available here).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
