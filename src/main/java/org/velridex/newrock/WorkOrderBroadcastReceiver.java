/*
 * Receives a broadcast carrying a WorkOrderList in the "order" extra, logs it, and, only while the
 * keyguard restricts input, starts WorkOrderAlarmActivity with the same order; when unlocked it
 * does nothing more.
 */
package org.velridex.newrock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * BroadcastReceiver that shows a received work order on the lock screen.
 */
public class WorkOrderBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		WorkOrderList workdata = (WorkOrderList) intent.getSerializableExtra("order");

	    // Calls toString on the extra, so the broadcast must carry it.
	    Log.e("Night","--->>workdata:"+workdata.toString());

        	KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        	if(km.inKeyguardRestrictedInputMode())
        	{
        		Intent alarmIntent = new Intent(context, WorkOrderAlarmActivity.class);
                // Needed because the start comes from a receiver context, not an activity.
                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();  
                bundle.putSerializable("order", workdata);  
                alarmIntent.putExtras(bundle);     //Put Bundle to Intent  
                context.startActivity(alarmIntent);
        	}
	}
}
