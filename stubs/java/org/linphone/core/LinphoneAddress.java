/*
 * Stand-in for the SIP core library (native, not served): a SIP address parsed from
 * ["Display Name" ]<sip:user@domain[:port]> or sip:user@domain[:port].
 */
package org.linphone.core;

public class LinphoneAddress {
	private String displayName;
	private String userName;
	private String domain;
	private int port;

	LinphoneAddress(String address) throws LinphoneCoreException {
		String uri = address.trim();
		int lt = uri.indexOf('<');
		if (lt >= 0) {
			String name = uri.substring(0, lt).trim().replace("\"", "");
			displayName = name.length() > 0 ? name : null;
			uri = uri.substring(lt + 1, uri.indexOf('>', lt));
		}
		if (!uri.startsWith("sip:") && !uri.startsWith("sips:")) {
			throw new LinphoneCoreException("Not a SIP address: " + address);
		}
		uri = uri.substring(uri.indexOf(':') + 1);
		int at = uri.indexOf('@');
		userName = at >= 0 ? uri.substring(0, at) : null;
		String host = uri.substring(at + 1);
		int colon = host.indexOf(':');
		domain = colon >= 0 ? host.substring(0, colon) : host;
		port = colon >= 0 ? Integer.parseInt(host.substring(colon + 1)) : 0;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public String asStringUriOnly() {
		// The scheme is always written as sip:, even for a sips: address; the real library keeps
		// the scheme it parsed.
		return "sip:" + (userName != null ? userName + "@" : "") + domain + (port > 0 ? ":" + port : "");
	}

	public String asString() {
		return displayName != null ? "\"" + displayName + "\" <" + asStringUriOnly() + ">" : asStringUriOnly();
	}

	@Override
	public String toString() {
		return asString();
	}
}
