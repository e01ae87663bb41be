/*
 * Base for the two audio services, which differ only in player type, receiver class, URL and
 * title. onStartCommand plays for the exact PLAY action and stops for any other action. play
 * replaces any previous MediaPlayer and prepares it asynchronously. It records the player and the
 * playing flag in BrandedApplication and goes foreground with a notification whose single button
 * broadcasts STOP to the subclass's receiver. stop releases the player, clears the flag, and
 * leaves a notification with a PLAY button in the tray before the service stops.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;

import java.io.IOException;

/**
 * Class Description:  Plays or stops audio as the intent's action says, and shows the player
 * notification whose button sends the opposite command to this player's receiver
 */
public abstract class PlayerService extends Service {
    /**
     * Play and stop post under this one id, so each new notification replaces the one before
     * rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    private final BrandedApplication.PlayerType playerType;
    private final Class<? extends BroadcastReceiver> receiverClass;
    /**
     * Null when nothing is loaded; each play replaces it with a new instance.
     */
    private MediaPlayer mediaPlayer;

    protected PlayerService(BrandedApplication.PlayerType playerType, Class<? extends BroadcastReceiver> receiverClass) {
        this.playerType = playerType;
        this.receiverClass = receiverClass;
    }

    protected abstract String getAudioUrl();

    protected abstract String getPlayerTitle();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every other action, including the STOP action, takes the stop branch.
        if ("com.quarotor.xlcountry1007.ACTION_PLAYER_PLAY".equals(intent.getAction())) {
            play();
        } else {
            stop();
        }
        // After being killed, the service is not restarted until the next command.
        return START_NOT_STICKY;
    }

    private void play() {
        // Releasing first keeps a second PLAY from leaving two players holding the audio.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        // prepareAsync returns at once, so playback starts only from this callback, when
        // preparation has finished.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
        try {
            mediaPlayer.setDataSource(getAudioUrl());
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            // The state and the foreground notification below are set even when this branch is
            // taken.
            Log.e("PlayerService", "cannot play " + getAudioUrl(), e);
        }
        BrandedApplication.getContext().setCurrentPlayer(playerType);
        BrandedApplication.getContext().setPlaying(true);
        // Going foreground here meets the requirement on a service started with
        // startForegroundService.
        startForeground(NOTIFICATION_ID, buildNotification(true));
    }

    private void stop() {
        releasePlayer();
        BrandedApplication.getContext().setPlaying(false);
        // started with startForegroundService, so it still goes to the foreground once, then
        // leaves its notification, now with a play button, in the tray
        startForeground(NOTIFICATION_ID, buildNotification(false));
        // DETACH takes the service out of the foreground but leaves the play-button notification
        // showing after stopSelf.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private Notification buildNotification(boolean playing) {
        // The button sends the opposite command: STOP while playing, PLAY while stopped.
        Intent buttonIntent = new Intent(playing ? "com.quarotor.xlcountry1007.BROADCAST_PLAYER_STOP" : "com.quarotor.xlcountry1007.BROADCAST_PLAYER_PLAY");
        // The explicit class means only this player's receiver gets the button broadcast.
        buttonIntent.setClass(this, receiverClass);
        // With FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists is reused and its
        // extras are replaced.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the body of the notification opens MainActivity.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getPlayerTitle())
                .setContentIntent(openPendingIntent)
                .setOnlyAlertOnce(true)
                .addAction(playing ? R.drawable.listen_live_player_pause : R.drawable.listen_live_player_play,
                        getString(playing ? R.string.pause : R.string.play), buttonPendingIntent)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service, so it has no binding.
        return null;
    }
}
