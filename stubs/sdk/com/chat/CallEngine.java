// Stand-in for the call's audio engine: the device (microphone, speaker) and the WebRTC-like
// engine that carried the voice through the call's room (room_server, room_id and the engine
// settings call/check.jsp sends) are not in this tree. This one joins nothing and carries no
// sound; the call's own logic (ChatService: states, signals, timer, billing) works without it.
package com.chat;

import android.os.Bundle;

public class CallEngine {

	/** Would open the microphone and speaker and join the room the call's settings name. */
	public void join(Bundle settings) {
	}

	public void leave() {
	}
}
