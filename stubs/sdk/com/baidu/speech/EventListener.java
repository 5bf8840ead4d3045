// Stand-in for Baidu's com.baidu.speech.EventListener (speech SDK not available here).
package com.baidu.speech;

public interface EventListener {
	void onEvent(String name, String params, byte[] data, int offset, int length);
}
