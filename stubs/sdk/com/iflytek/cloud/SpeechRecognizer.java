// Stand-in for iFlytek's com.iflytek.cloud.SpeechRecognizer: recognition is not available here,
// so init reports a failure code and every session ends at once in onError.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer {
	private static final int UNAVAILABLE = 1;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		if (listener != null) listener.onInit(UNAVAILABLE);
		return new SpeechRecognizer();
	}

	public boolean setParameter(String key, String value) {
		return false;
	}

	public int startListening(RecognizerListener listener) {
		listener.onError(new SpeechError(UNAVAILABLE, "语音识别不可用"));
		return UNAVAILABLE;
	}

	public boolean isListening() {
		return false;
	}

	public void writeAudio(byte[] data, int offset, int length) {
	}

	public void stopListening() {
	}

	public void cancel() {
	}
}
