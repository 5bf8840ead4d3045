// Stand-in for Baidu's com.baidu.speech.EventManager (speech SDK not available here).
package com.baidu.speech;

public interface EventManager {
	void registerListener(EventListener listener);

	void unregisterListener(EventListener listener);

	void send(String name, String params, byte[] data, int offset, int length);
}
