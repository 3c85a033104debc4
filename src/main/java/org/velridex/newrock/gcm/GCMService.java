/*
 * A short-lived started service. On each start it asks the shared core to refresh its
 * registrations, if the manager exists, and then stops itself.
 */
package org.velridex.newrock.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.velridex.newrock.LinphoneManager;

/** Started by GCMReceiver on a push: wakes the registrations up, as KeepAliveHandler does. */
public class GCMService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A push that arrives when no manager exists does nothing.
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
			LinphoneManager.getLc().refreshRegisters();
		}
		// Stopping by startId lets a start that arrived later keep the service alive.
		stopSelf(startId);
		// Not sticky, so the system does not restart it after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
