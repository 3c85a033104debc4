/*
 * Posts one notification each time this broadcast arrives. Tapping the notification launches an
 * activity in a new task, and the notification then dismisses itself.
 */
package org.velridex.newrock;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmTimeReceiver extends BroadcastReceiver {
	private NotificationManager manager;
	private Notification notification;

	@SuppressLint("ServiceCast")
	@Override
	public void onReceive(Context context, Intent intent) {
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.push, "",
				System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.defaults = Notification.DEFAULT_VIBRATE;
		notification.defaults = Notification.DEFAULT_LIGHTS;

		Intent intentalarm = new Intent(context, LinphoneActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because the launch starts from a receiver context,
		// which has no activity task of its own.
		intentalarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pend = PendingIntent
				.getActivity(context, 10, intentalarm, 0);

		notification = new Notification.Builder(context).setSmallIcon(R.drawable.push)
				.setContentTitle("工单信息").setContentText("").setContentIntent(pend).build();
		// DEFAULT_ALL turns on sound, vibration and lights together. FLAG_AUTO_CANCEL removes the
		// notification once the user taps it.
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// The fixed id 20 means each new broadcast replaces the previous notification instead of
		// adding another one beside it.
		manager.notify(20, notification);
	}
}
