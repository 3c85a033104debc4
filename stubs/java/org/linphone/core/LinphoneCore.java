/*
 * Stand-in for the SIP core library (native code, not served by any registry). It keeps the core's
 * state in memory: proxy configs, auth infos, the default proxy, network reachability, calls and
 * call logs, chat rooms. No SIP packet is sent: refreshRegisters() decides each proxy's state from
 * the reachability and the stored credentials, and a call that it places ends at once, as no peer
 * can answer here.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinphoneCore {
	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	private final LinphoneCoreListener listener;
	private final List<LinphoneProxyConfig> proxies = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneCallLog> callLogs = new ArrayList<LinphoneCallLog>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final Map<String, LinphoneChatRoom> chatRooms = new HashMap<String, LinphoneChatRoom>();
	private LinphoneProxyConfig defaultProxy;
	private boolean networkReachable;

	LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
	}

	public void addProxyConfig(LinphoneProxyConfig cfg) {
		if (!proxies.contains(cfg)) {
			// Adding does not register here: the state stays RegistrationNone until
			// refreshRegisters or setNetworkReachable runs, while the real core starts registering
			// an added config by itself.
			proxies.add(cfg);
		}
	}

	public void removeProxyConfig(LinphoneProxyConfig cfg) {
		proxies.remove(cfg);
		if (cfg == defaultProxy) {
			defaultProxy = null;
		}
	}

	public LinphoneProxyConfig[] getProxyConfigList() {
		return proxies.toArray(new LinphoneProxyConfig[proxies.size()]);
	}

	public void clearProxyConfigs() {
		proxies.clear();
		defaultProxy = null;
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxy = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		LinphoneAuthInfo old = findAuthInfo(info.getUsername(), null, info.getDomain());
		if (old != null) {
			authInfos.remove(old);
		}
		authInfos.add(info);
	}

	public void removeAuthInfo(LinphoneAuthInfo info) {
		authInfos.remove(info);
	}

	/** The realm is not kept here, so it does not narrow the search. */
	public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
		for (LinphoneAuthInfo info : authInfos) {
			if (info.getUsername().equals(username) && (domain == null || domain.equals(info.getDomain()))) {
				return info;
			}
		}
		return null;
	}

	public void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
		refreshRegisters();
	}

	public boolean isNetworkReachable() {
		return networkReachable;
	}

	/**
	 * Each proxy that registers becomes RegistrationOk when the network is reachable and an auth
	 * info matches its identity's user and domain, else RegistrationFailed; the listener hears each.
	 */
	public void refreshRegisters() {
		for (LinphoneProxyConfig cfg : getProxyConfigList()) {
			if (!cfg.registerEnabled()) {
				continue;
			}
			LinphoneAddress identity = LinphoneCoreFactory.instance().createLinphoneAddress(cfg.getIdentity());
			boolean ok = networkReachable
					&& findAuthInfo(identity.getUserName(), null, identity.getDomain()) != null;
			// The state jumps straight to Ok or Failed and the listener hears it within this call;
			// the real core first reports RegistrationProgress and gives the outcome later, from
			// its iterate loop.
			cfg.state = ok ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed;
			if (listener != null) {
				listener.registrationState(this, cfg, cfg.state, ok ? "Registration successful" : "Registration failed");
			}
		}
	}

	/**
	 * Places a call to a SIP address, or to a user at the default proxy's domain. No peer answers
	 * here, so the call ends at once and leaves an outgoing log with no duration.
	 */
	public LinphoneCall invite(String destination) throws LinphoneCoreException {
		String uri = destination.startsWith("sip:") ? destination : "sip:" + destination;
		if (uri.indexOf('@') < 0) {
			if (defaultProxy == null) {
				throw new LinphoneCoreException("No domain for " + destination);
			}
			uri = uri + "@" + defaultProxy.getDomain();
		}
		LinphoneAddress to = LinphoneCoreFactory.instance().createLinphoneAddress(uri);
		if (to == null) {
			throw new LinphoneCoreException("Bad address: " + destination);
		}
		LinphoneAddress from = LinphoneCoreFactory.instance().createLinphoneAddress(
				defaultProxy != null ? defaultProxy.getIdentity() : "sip:anonymous@" + to.getDomain());
		LinphoneCall call = new LinphoneCall(to);
		callLogs.add(0, new LinphoneCallLog(CallDirection.Outgoing, from, to, LinphoneCallLog.CallStatus.Aborted,
				System.currentTimeMillis(), 0));
		return call;
	}

	public int getCallsNb() {
		return calls.size();
	}

	public LinphoneCall getCurrentCall() {
		return calls.isEmpty() ? null : calls.get(0);
	}

	public void transferCall(LinphoneCall call, String referTo) {
		calls.remove(call);
	}

	public void pauseAllCalls() {
		for (LinphoneCall call : calls) {
			// The flag is set at once here; the real core sends a re-INVITE and reports the call
			// paused only once the peer answers.
			call.paused = true;
		}
	}

	/** Newest first. */
	public LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[callLogs.size()]);
	}

	public void addCallLog(LinphoneCallLog log) {
		callLogs.add(0, log);
	}

	public void clearCallLogs() {
		callLogs.clear();
	}

	public LinphoneChatRoom getOrCreateChatRoom(String to) {
		LinphoneAddress peer = LinphoneCoreFactory.instance().createLinphoneAddress(to);
		String key = peer.asStringUriOnly();
		if (!chatRooms.containsKey(key)) {
			chatRooms.put(key, new LinphoneChatRoom(peer));
		}
		return chatRooms.get(key);
	}
}
