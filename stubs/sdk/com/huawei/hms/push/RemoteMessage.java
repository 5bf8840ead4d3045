// Stand-in for Huawei's com.huawei.hms.push.RemoteMessage (HMS is not available here).
package com.huawei.hms.push;

public class RemoteMessage {
	private final String data;
	private final long sentTime;

	public RemoteMessage(String data, long sentTime) {
		this.data = data;
		this.sentTime = sentTime;
	}

	public String getData() {
		return data;
	}

	public long getSentTime() {
		return sentTime;
	}
}
