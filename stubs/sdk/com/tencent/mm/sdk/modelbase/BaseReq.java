// Stand-in for the old WeChat open SDK's BaseReq (the SDK is not available here).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public abstract int getType();
}
