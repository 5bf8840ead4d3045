// Stand-in for iFlytek's com.iflytek.cloud.SpeechError (speech SDK not available here).
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int code;

	public SpeechError(int code, String description) {
		super(description);
		this.code = code;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + "(" + code + ")" : getMessage();
	}
}
