/* Stand-in for the SIP core library (native, not served): the record a finished call leaves. */
package org.linphone.core;

public class LinphoneCallLog {
	public enum CallStatus {
		Success, Aborted, Missed, Declined
	}

	private final CallDirection direction;
	private final LinphoneAddress from;
	private final LinphoneAddress to;
	private final CallStatus status;
	private final long timestamp;
	private final int duration;

	public LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to,
			CallStatus status, long timestamp, int duration) {
		this.direction = direction;
		this.from = from;
		this.to = to;
		this.status = status;
		this.timestamp = timestamp;
		this.duration = duration;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	public CallStatus getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/** Seconds. */
	public int getCallDuration() {
		return duration;
	}
}
