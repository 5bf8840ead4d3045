// Stand-in for iFlytek's com.iflytek.cloud.ErrorCode (speech SDK not available here).
package com.iflytek.cloud;

public class ErrorCode {
	public static final int SUCCESS = 0;
}
