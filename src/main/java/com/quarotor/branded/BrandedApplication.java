/*
 * Sets up Realm, the image loader and, on Android 8 and later, the notification channel, then
 * holds the player state the whole process shares. Anything can reach that state through the
 * static getContext. PlayerService writes the current player and the playing flag, MainActivity
 * writes the chat-screen flag, and PodcastService reads the selected podcast.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.GenericPodcast;

import io.realm.Realm;

/**
 * Class Description:  The application; holds which player is active and what it plays
 */
public class BrandedApplication extends Application {

    /**
     * Which of the two player services last handled a play command.
     */
    public enum PlayerType {
        LISTEN_LIVE,
        PODCASTS
    }

    /**
     * Assigned in onCreate, so getContext returns null until the Application has been created.
     */
    private static BrandedApplication instance;

    private PlayerType currentPlayer;
    /**
     * Set true as soon as a play command is handled, before the audio has prepared, and false on
     * stop, so it tracks the last command rather than audible sound.
     */
    private boolean playing;
    /**
     * PodcastService reads its URL and title from here on each call, so this must be non-null
     * before that service gets a play command.
     */
    private GenericPodcast selectedPodcast;
    private boolean onChatScreen;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Must run before any Realm.getDefaultInstance call.
        Realm.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // push notifications and the player notification are posted on this channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the channel id PlayerService builds its notifications with; before
            // Android 8 no channel exists and the id is ignored.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static BrandedApplication getContext() {
        return instance;
    }

    // null until a player has started
    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public GenericPodcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(GenericPodcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    // true while MainActivity is resumed with the chat screen showing
    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }
}
