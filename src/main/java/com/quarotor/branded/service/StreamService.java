/*
 * Live stream player: it marks itself LISTEN_LIVE, sends its button to
 * NotificationPlayerBroadcastReceiver, and plays the stream_url resource under the app's name.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Class Description:  Plays the live stream
 */
public class StreamService extends PlayerService {
    public StreamService() {
        super(BrandedApplication.PlayerType.LISTEN_LIVE, NotificationPlayerBroadcastReceiver.class);
    }

    @Override
    protected String getAudioUrl() {
        return getString(R.string.stream_url);
    }

    @Override
    protected String getPlayerTitle() {
        return getString(R.string.app_name);
    }
}
