/*
 * On each broadcast, reads the current call state from TelephonyManager and logs whether the phone
 * is ringing, off hook or idle, keeping no state and taking no other action.
 */
package org.velridex.newrock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStatusManager extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING: 
			try {
				Log.e("Night", "-------callStatring");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK: 
			Log.e("Night", "------CALL_STATE_OFFHOOK");
			break;

		case TelephonyManager.CALL_STATE_IDLE: 
			Log.e("Night", "------CALL_STATE_IDLE");
			break;
		}
	}
}
