// Stand-in for Baidu's com.baidu.speech.EventManagerFactory: recognition is not available here,
// so "asr.start" ends at once with an "asr.finish" event carrying an error.
package com.baidu.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {

	public static EventManager create(Context context, String name) {
		return new EventManager() {
			List<EventListener> listeners = new ArrayList<EventListener>();

			@Override
			public void registerListener(EventListener listener) {
				listeners.add(listener);
			}

			@Override
			public void unregisterListener(EventListener listener) {
				listeners.remove(listener);
			}

			@Override
			public void send(String name, String params, byte[] data, int offset, int length) {
				if (!"asr.start".equals(name)) return;
				String error = "{\"error\":1,\"sub_error\":1,\"desc\":\"语音识别不可用\"}";
				for (EventListener listener : new ArrayList<EventListener>(listeners)) {
					listener.onEvent("asr.finish", error, null, 0, 0);
				}
			}
		};
	}
}
