/*
 * Turns player actions into Firebase Analytics events: "streaming_player", "podcast", and one
 * event per PodcastPlayerEvent named after the lower-cased constant. Podcast events carry the
 * show, the title and the source. Every value goes through putIfPresent, so a missing value leaves
 * its key out rather than storing null.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

import java.util.Locale;

/**
 * Class Description:  Logs the players' events to Firebase Analytics
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    /**
     * getInstance returns this single object for any context it is given.
     */
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance(Context context) {
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        putIfPresent(bundle, "action", action);
        putIfPresent(bundle, "source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String source, Context context) {
        Bundle bundle = podcastBundle(podcast, source);
        putIfPresent(bundle, "action", action);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        // Locale.US keeps the lower-casing fixed, so AUDIO_PLAYBACK always becomes
        // "audio_playback", even on a device whose locale changes the letter I.
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.US), podcastBundle(podcast, source));
    }

    /**
     * A null podcast gives a bundle that holds only the source.
     */
    private static Bundle podcastBundle(GenericPodcast podcast, String source) {
        Bundle bundle = new Bundle();
        if (podcast != null) {
            putIfPresent(bundle, "show", podcast.getShow());
            putIfPresent(bundle, "title", podcast.getTitle());
        }
        putIfPresent(bundle, "source", source);
        return bundle;
    }

    // a null value is left out of the event
    private static void putIfPresent(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }
}
