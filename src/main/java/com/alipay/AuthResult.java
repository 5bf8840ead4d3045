package com.alipay;

import android.text.TextUtils;

import java.util.Map;

public class AuthResult {
	private String resultStatus;
	private String result;
	private String memo;
	private String resultCode;
	private String authCode;
	private String alipayOpenId;

	/**
	 * result looks like success=true&result_code=200&auth_code=xxx&alipay_open_id=xxx; with
	 * removeBrackets the values lose the quotes or braces around them.
	 */
	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		if (rawResult == null) {
			return;
		}
		for (String key : rawResult.keySet()) {
			if (TextUtils.equals(key, "resultStatus")) {
				resultStatus = rawResult.get(key);
			} else if (TextUtils.equals(key, "result")) {
				result = rawResult.get(key);
			} else if (TextUtils.equals(key, "memo")) {
				memo = rawResult.get(key);
			}
		}
		if (result == null) {
			return;
		}
		for (String value : result.split("&")) {
			if (value.startsWith("alipay_open_id=")) {
				alipayOpenId = getValue("alipay_open_id=", value, removeBrackets);
			} else if (value.startsWith("auth_code=")) {
				authCode = getValue("auth_code=", value, removeBrackets);
			} else if (value.startsWith("result_code=")) {
				resultCode = getValue("result_code=", value, removeBrackets);
			}
		}
	}

	private String getValue(String header, String data, boolean removeBrackets) {
		String value = data.substring(header.length());
		if (removeBrackets) {
			if (value.startsWith("\"") || value.startsWith("{")) {
				value = value.substring(1);
			}
			if (value.endsWith("\"") || value.endsWith("}")) {
				value = value.substring(0, value.length() - 1);
			}
		}
		return value;
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getAlipayOpenId() {
		return alipayOpenId;
	}
}
