/* Stand-in for the SIP core library (native, not served): the messages sent to one peer. */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneChatRoom {
	private final LinphoneAddress peer;
	private final List<String> history = new ArrayList<String>();

	LinphoneChatRoom(LinphoneAddress peer) {
		this.peer = peer;
	}

	public LinphoneAddress getPeerAddress() {
		return peer;
	}

	public void sendMessage(String message) {
		// Only stored; the real one sends SIP MESSAGE.
		history.add(message);
	}

	public List<String> getHistory() {
		return history;
	}
}
