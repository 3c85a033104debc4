/*
 * Stand-in for the SIP core library (native, not served): one account's identity and proxy, with
 * the registration state the core last gave it.
 */
package org.linphone.core;

public class LinphoneProxyConfig {
	private final String identity;
	private final String proxy;
	private final boolean registerEnabled;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig(String identity, String proxy, boolean registerEnabled) {
		this.identity = identity;
		this.proxy = proxy;
		this.registerEnabled = registerEnabled;
	}

	public String getIdentity() {
		return identity;
	}

	public String getProxy() {
		return proxy;
	}

	/** The host of the identity, without user or port. */
	public String getDomain() {
		return LinphoneCoreFactory.instance().createLinphoneAddress(identity).getDomain();
	}

	public boolean registerEnabled() {
		return registerEnabled;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}
}
