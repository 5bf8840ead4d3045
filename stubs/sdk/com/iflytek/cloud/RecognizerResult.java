// Stand-in for iFlytek's com.iflytek.cloud.RecognizerResult (speech SDK not available here).
package com.iflytek.cloud;

public class RecognizerResult {
	private final String result;

	public RecognizerResult(String result) {
		this.result = result;
	}

	public String getResultString() {
		return result;
	}
}
