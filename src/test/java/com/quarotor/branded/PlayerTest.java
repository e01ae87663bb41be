/*
 * Tests the full round trip of the notification button. A PLAY command is run on a
 * ServiceController, and the button's broadcast is read from the last foreground notification and
 * delivered to the receiver it names. The service intent that receiver starts is then run on the
 * same controller. ShadowMediaPlayer is given media info for each URL, so preparation succeeds,
 * and its create listener collects every MediaPlayer in the order the services make them. The
 * bar's text and icon are checked after pause and resume, and the analytics through the shared
 * helpers.
 */
package com.quarotor.branded;

import static com.quarotor.branded.ListenLiveWidgetFragmentTest.PLAY;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.STOP;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.analytics;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.button;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.showsPause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PlayerService;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * In creation order: index 0 is the first play; index 1 is the player a later play creates
     * after releasing the first.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void notificationButtonStopsAndPlaysTheStream() throws Exception {
        ServiceController<StreamService> stream = playable(StreamService.class, app.getString(R.string.stream_url));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // startCommand(0, 1) runs the intent with no flags and start id 1.
        stream.withIntent(new Intent(app, StreamService.class).setAction(PLAY)).startCommand(0, 1);
        // The prepared callback runs on the main looper, and playback begins only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTEN_LIVE, app.getCurrentPlayer());
        controller.pause().resume();
        assertEquals("NOW PLAYING", button(controller.get()).getText().toString());
        assertTrue(showsPause(button(controller.get())));

        Intent stop = buttonBroadcast(stream.get(), "com.quarotor.xlcountry1007.BROADCAST_PLAYER_STOP");
        assertEquals("com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver", stop.getComponent().getClassName());
        deliver(stop);
        runNextStartedService(stream, STOP);
        assertFalse(app.isPlaying());
        // END is the state a released MediaPlayer enters, which shows stop released the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // The stream receiver logs a "streaming_player" event with the lock screen as its source.
        assertTrue(analytics().contains("streaming_player Bundle[{") && analytics().contains("source=lock screen"));
        controller.pause().resume();
        assertFalse(showsPause(button(controller.get())));

        deliver(buttonBroadcast(stream.get(), "com.quarotor.xlcountry1007.BROADCAST_PLAYER_PLAY"));
        runNextStartedService(stream, PLAY);
        // PLAY creates a new player, so the second entry is the one that plays.
        assertTrue(players.get(1).isPlaying());
        controller.pause().resume();
        assertTrue(showsPause(button(controller.get())));
    }

    @Test
    public void podcastButtonPausesTheSelectedPodcast() throws Exception {
        ServiceController<PodcastService> podcasts = playable(PodcastService.class, "http://localhost/ep5.mp3");
        // An explicit broadcast to the podcast receiver, as its notification button would send.
        Intent play = new Intent("com.quarotor.xlcountry1007.BROADCAST_PLAYER_PLAY").setClass(app, NotificationPodcastPlayerBroadcastReceiver.class);

        // no selected podcast: nothing starts and nothing is logged
        deliver(play);
        // With no selected podcast, the receiver starts no service and logs nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(analytics().isEmpty());

        app.setSelectedPodcast(new GenericPodcast("Morning", "Ep 5", "http://localhost/ep5.mp3"));
        deliver(play);
        runNextStartedService(podcasts, PLAY);
        assertTrue(players.get(0).isPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        // The foreground notification's title is the selected podcast's title.
        assertEquals("Ep 5", shadowOf(podcasts.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        deliver(buttonBroadcast(podcasts.get(), "com.quarotor.xlcountry1007.BROADCAST_PLAYER_STOP"));
        runNextStartedService(podcasts, STOP);
        assertFalse(app.isPlaying());
        String events = analytics();
        assertTrue(events, events.contains("podcast Bundle[{") && events.contains("action=pause"));
        assertTrue(events, events.contains("audio_pause Bundle[{") && events.contains("source=lock screen"));
        // No logged value is null, because putIfPresent leaves null values out.
        assertFalse(events, events.contains("=null"));
    }

    private <T extends PlayerService> ServiceController<T> playable(Class<T> service, String url) {
        // The media info gives the URL a 60000 ms duration and no preparation delay, so
        // prepareAsync completes when the looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The listener collects every MediaPlayer created from here on, including ones created
        // inside the service.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return Robolectric.buildService(service).create();
    }

    private void runNextStartedService(ServiceController<?> service, String action) {
        Intent started = shadowOf(app).getNextStartedService();
        // Checks that the receiver started this service with the expected action before the intent
        // is run on it.
        assertEquals(service.get().getClass().getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        // The intent runs on the existing service instance, so the mediaPlayer field from the
        // previous command carries over.
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Robolectric hands an explicit broadcast to every receiver whose filter matches; a device, as
    // here, only to the one the manifest resolves it to
    private void deliver(Intent broadcast) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        // Exactly one receiver must resolve the broadcast, and only that receiver is called.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, broadcast);
    }

    // the broadcast the foreground notification's one button sends
    private static Intent buttonBroadcast(PlayerService service, String action) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification has a single action, so the button is at index 0.
        assertEquals(1, notification.actions.length);
        Intent intent = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(action, intent.getAction());
        return intent;
    }
}
