/*
 * Broadcast receiver for GCM messages that hands each received intent to the GCMService class
 * named below.
 */
package org.velridex.newrock.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "org.velridex.newrock.gcm.GCMService";
    }

}
