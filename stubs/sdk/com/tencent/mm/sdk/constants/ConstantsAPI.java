// Stand-in for the old WeChat open SDK's ConstantsAPI (the SDK is not available here).
package com.tencent.mm.sdk.constants;

public class ConstantsAPI {
	public static final int COMMAND_PAY_BY_WX = 5;
}
