// Stand-in for Huawei's com.huawei.hms.common.ApiException (HMS is not available here).
package com.huawei.hms.common;

public class ApiException extends Exception {

	public ApiException(String message) {
		super(message);
	}
}
