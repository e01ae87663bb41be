/*
 * Turns the podcast notification's stop and play broadcasts into matching PodcastService actions
 * and logs two analytics events for each tap. The first is a podcast event and the second is a
 * player event with the source "lock screen". Both branches act only while the application reports
 * a selected podcast, so a tap with no podcast selected does nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

/**
 * Class Description:  Receiver for when the podcast player is showing in the notification in the notification tray
 */

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null context or intent, the receiver returns without starting the service or
        // logging analytics.
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.xlcountry1007.BROADCAST_PLAYER_STOP")) {
            // The selected podcast is checked here and read again for each analytics call, so the
            // events report the podcast selected when they are logged.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent i = new Intent(context, PodcastService.class);
                i.setAction("com.quarotor.xlcountry1007.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, i);
                // A pause logs the "pause" podcast event with a null third argument, then the
                // AUDIO_PAUSE player event.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.xlcountry1007.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent i = new Intent(context, PodcastService.class);
                i.setAction("com.quarotor.xlcountry1007.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, i);
                // A play mirrors the pause branch, logging "play" and then AUDIO_PLAYBACK.
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
