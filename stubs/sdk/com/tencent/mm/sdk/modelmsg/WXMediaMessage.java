// Stand-in for the old WeChat open SDK's WXMediaMessage (the SDK is not available here).
// Nothing is ever sent, so the page object and the thumbnail are not kept.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
	public String title;
	public String description;

	public WXMediaMessage(WXWebpageObject mediaObject) {
	}

	public void setThumbImage(Bitmap bitmap) {
	}
}
