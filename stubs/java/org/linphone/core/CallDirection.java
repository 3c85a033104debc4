/* Stand-in for the SIP core library (native, not served): the direction of a call. */
package org.linphone.core;

public enum CallDirection {
	Incoming, Outgoing
}
