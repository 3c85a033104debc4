/*
 * Runs as an unbound Android service that starts the shared SIP core and the keep-alive alarms
 * once it is created. It keeps the latest registration state of the default account and forwards
 * each change to LinphoneActivity when that screen exists.
 */
package org.velridex.newrock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.LinphoneCore.RegistrationState;

/**
 * Keeps the SIP core running while the app is away: it creates LinphoneManager, arms the
 * keep-alive alarm and hands registration changes of the default account to the status line.
 */
public class LinphoneService extends Service {
	private static LinphoneService instance;
	/**
	 * Holds RegistrationNone until the first forwarded change.
	 */
	private RegistrationState mState = RegistrationState.RegistrationNone;

	public static boolean isReady() {
		return instance != null;
	}

	public static LinphoneService instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// instance is set first, so registration callbacks fired while the core starts already see
		// isReady as true.
		LinphoneManager.createAndStart(this);
		KeepAliveHandler.scheduleAlarms(this);
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public RegistrationState getRegistrationState() {
		return mState;
	}

	public void onRegistrationStateChanged(RegistrationState state, String message) {
		mState = state;
		// With no main screen the state is only stored, and it is read later through
		// getRegistrationState.
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().updateStatus(state);
		}
	}
}
