/*
 * Broadcast receiver that keeps SIP registrations refreshed. Each "weekup" alarm first re-arms a
 * single wakeup alarm 150 seconds ahead through scheduleAlarms. Then, if the Linphone core exists
 * and isn't destroyed, it refreshes registrations and blocks for 2 seconds.
 */
package org.velridex.newrock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

public class KeepAliveHandler extends BroadcastReceiver {
    private static final String TAG="Night";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-arming comes before the core check, so the alarm chain continues even while no core
        // is running.
        if ("weekup".equals(intent.getAction())) {
            scheduleAlarms(context);
        }
        
        if (!LinphoneManager.isInstantiated() || LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) {
        	 return;
		}

        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            LinphoneManager.getLc().refreshRegisters();
            try {
                // Holds the receiving thread for 2 s after the refresh; an interrupt is only
                // logged.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e(TAG,"Cannot sleep for 2s", e);
            }
        }
    }

    /**
     * The intent always has the same target, action and request code 0, so cancel then set leaves
     * at most one pending alarm. Called at elapsed time 1000 s, it fires at 1150 s, even while the
     * device sleeps.
     */
    static void scheduleAlarms(Context ctxt) {
        AlarmManager mgr =
                (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctxt, KeepAliveHandler.class);

        i.setAction("weekup");

        PendingIntent pi =
                PendingIntent.getBroadcast(ctxt, 0, i,
                        PendingIntent.FLAG_ONE_SHOT);

        mgr.cancel(pi);
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (150 * DateUtils.SECOND_IN_MILLIS),
                pi);
    }
}
