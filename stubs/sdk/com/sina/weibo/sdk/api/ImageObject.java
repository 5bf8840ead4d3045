// Stand-in for the Weibo SDK's ImageObject (the SDK is not available here).
// Nothing is ever sent, so the image is not kept.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

	public void setImageObject(Bitmap bitmap) {
	}
}
