/*
 * Forwards connectivity broadcasts to LinphoneManager: the no-connectivity extra, false when
 * missing, goes with the ConnectivityManager only if a manager instance already exists; otherwise
 * the broadcast is dropped.
 */
package org.velridex.newrock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetworkManager extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Boolean lNoConnectivity =intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if(LinphoneManager.isInstantiated()) {
			LinphoneManager.getInstance().connectivityChanged(cm,lNoConnectivity);
		}
	}
}
