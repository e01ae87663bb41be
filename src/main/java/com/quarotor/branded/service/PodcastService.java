/*
 * Podcast player: it marks itself PODCASTS, sends its button to the podcast receiver, and reads
 * the URL and title from the selected podcast each time they are needed.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Class Description:  Plays the podcast selected in BrandedApplication
 */
public class PodcastService extends PlayerService {
    public PodcastService() {
        super(BrandedApplication.PlayerType.PODCASTS, NotificationPodcastPlayerBroadcastReceiver.class);
    }

    @Override
    protected String getAudioUrl() {
        // A null selected podcast throws here; the tests expect the receiver not to start this
        // service when none is selected.
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getPlayerTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }
}
