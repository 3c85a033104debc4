/* Stand-in for the SIP core library (native, not served): a call in progress. */
package org.linphone.core;

public class LinphoneCall {
	private final LinphoneAddress remoteAddress;
	boolean paused;

	LinphoneCall(LinphoneAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public boolean isPaused() {
		return paused;
	}
}
