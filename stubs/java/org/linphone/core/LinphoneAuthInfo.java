/* Stand-in for the SIP core library (native, not served): credentials for one user at one domain. */
package org.linphone.core;

public class LinphoneAuthInfo {
	private final String username;
	private final String password;
	private final String domain;

	LinphoneAuthInfo(String username, String password, String domain) {
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}
}
