// Stand-in for Huawei's HmsInstanceId: HMS is not available here, so no push token is issued.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

	public static HmsInstanceId getInstance(Context context) {
		return new HmsInstanceId();
	}

	public String getToken(String appId, String scope) throws ApiException {
		throw new ApiException("HMS不可用");
	}

	/** No token was ever issued, so there is none to delete. */
	public void deleteToken(String appId, String scope) throws ApiException {
	}
}
