/* Stand-in for the SIP core library (native, not served): the core's checked exception. */
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException(String message) {
		super(message);
	}
}
