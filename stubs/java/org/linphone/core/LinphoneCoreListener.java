/* Stand-in for the SIP core library (native, not served): what the core tells its owner. */
package org.linphone.core;

public interface LinphoneCoreListener {
	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state,
			String message);
}
