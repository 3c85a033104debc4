/* Stand-in for the SIP core library (native, not served): creates the core and its objects. */
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	/** Null when the text is not a SIP address. */
	public LinphoneAddress createLinphoneAddress(String address) {
		try {
			return new LinphoneAddress(address);
		} catch (RuntimeException e) {
			return null;
		} catch (LinphoneCoreException e) {
			return null;
		}
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String domain) {
		return new LinphoneAuthInfo(username, password, domain);
	}

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, boolean enableRegister)
			throws LinphoneCoreException {
		if (createLinphoneAddress(identity) == null) {
			throw new LinphoneCoreException("Bad identity: " + identity);
		}
		return new LinphoneProxyConfig(identity, proxy, enableRegister);
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener) {
		return new LinphoneCore(listener);
	}
}
