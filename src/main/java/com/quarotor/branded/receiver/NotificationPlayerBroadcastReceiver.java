/*
 * Turns the notification player's stop and play broadcasts into matching StreamService actions and
 * logs each tap as a streaming player event with the source "lock screen". Any other action is
 * ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

/**
 * Class Description:  Receiver for when the player is showing in the notification in the notification tray
 */

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null context or intent, the receiver returns without starting the service or
        // logging analytics.
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.xlcountry1007.BROADCAST_PLAYER_STOP")) {
            Intent i = new Intent(context, StreamService.class);
            i.setAction("com.quarotor.xlcountry1007.ACTION_PLAYER_STOP");
            // ContextCompat calls startForegroundService on Android 8.0 and later and startService
            // on older versions, so the same call works on every API level.
            ContextCompat.startForegroundService(context, i);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.xlcountry1007.BROADCAST_PLAYER_PLAY")) {
            Intent i = new Intent(context, StreamService.class);
            i.setAction("com.quarotor.xlcountry1007.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, i);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
