/*
 * Mirrors cellular call state into LinphoneManager: ringing or off-hook marks GSM busy and pauses
 * all core calls, idle marks it free, and other or missing states change nothing.
 */
package org.velridex.newrock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.linphone.mediastream.Log;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			// Set before the instance check, so the flag is recorded even when no manager exists
			// yet.
			LinphoneManager.setGsmIdle(false);

			if (!LinphoneManager.isInstantiated()) {
				Log.i("GSM call state changed but manager not instantiated");
				return;
			}
			LinphoneManager.getLc().pauseAllCalls();
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			LinphoneManager.setGsmIdle(true);
		}
	}
}
