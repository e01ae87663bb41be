/*
 * Tests the listen-now bar on MainActivity in its three modes: no player, live stream, and
 * podcast. Each test puts its state into BrandedApplication before controller.setup, so the bar
 * reads that state when it is created, and calls pause and resume so the bar reads state changed
 * later. Results are checked through the button text, the icon pixels, the on-air text, the
 * services started and the analytics captured by ShadowLog. The static helpers and action strings
 * are shared with ParseReceiverTest and PlayerTest.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListenLiveWidgetFragmentTest {
    /**
     * The actions on service intents; PlayerService plays only for exactly PLAY.
     */
    static final String PLAY = "com.quarotor.xlcountry1007.ACTION_PLAYER_PLAY";
    static final String STOP = "com.quarotor.xlcountry1007.ACTION_PLAYER_STOP";

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * Built but not yet created, so each test can set the application state first.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @Test
    public void defaultModeShowsOnAirNameAndOpensListenLive() {
        MainActivity activity = controller.setup().get();
        // With no current player, the bar shows LISTEN NOW and the play icon.
        assertEquals("LISTEN NOW", button(activity).getText().toString());
        assertFalse(showsPause(button(activity)));

        // no OnAir row stored: the text keeps what it had
        onAir(activity).setText("earlier");
        // The bar re-reads on resume; with no OnAir row stored, it keeps the text it already had.
        controller.pause().resume();
        assertEquals("earlier", onAir(activity).getText().toString());

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            OnAir onAir = new OnAir();
            onAir.setName("Morning Show");
            r.copyToRealm(onAir);
        });
        realm.close();
        controller.pause().resume();
        // The stored name is shown upper-cased: "Morning Show" becomes "MORNING SHOW".
        assertEquals("MORNING SHOW", onAir(activity).getText().toString());

        button(activity).performClick();
        assertEquals("Listen Live", title(activity));
        // In this mode, a tap opens the Listen Live screen and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void liveModeButtonPlaysAndStopsTheStream() {
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTEN_LIVE);
        app.setPlaying(true);
        MainActivity activity = controller.setup().get();
        assertEquals("NOW PLAYING", button(activity).getText().toString());
        // While the stream is playing, the bar shows NOW PLAYING and the pause icon.
        assertTrue(showsPause(button(activity)));

        button(activity).performClick();
        // The icon flips at once, without waiting for the service; the service is never run here.
        assertStarted(StreamService.class, STOP);
        assertFalse(showsPause(button(activity)));

        // The flag is cleared by hand because the STOP intent above was only recorded, not run,
        // and the bar chooses PLAY from isPlaying.
        app.setPlaying(false);
        button(activity).performClick();
        assertStarted(StreamService.class, PLAY);
        assertTrue(showsPause(button(activity)));

        ((View) button(activity).getParent()).performClick();
        assertEquals("Listen Live", title(activity));
    }

    @Test
    public void podcastModeShowsThePodcastAndPlaysIt() {
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        app.setSelectedPodcast(new GenericPodcast("Morning", "Ep 5", "http://localhost/ep5.mp3"));
        MainActivity activity = controller.setup().get();
        // The text is "show: title" upper-cased: "Morning" and "Ep 5" give "MORNING: EP 5".
        assertEquals("MORNING: EP 5", onAir(activity).getText().toString());

        button(activity).performClick();
        assertStarted(PodcastService.class, PLAY);
        assertTrue(showsPause(button(activity)));
        String events = analytics();
        // One tap logs both the "podcast" event with action=play and the "audio_playback" event
        // with the bar as its source.
        assertTrue(events, events.contains("podcast Bundle[{") && events.contains("action=play"));
        assertTrue(events, events.contains("audio_playback Bundle[{") && events.contains("source=listen now bar"));

        ((View) button(activity).getParent()).performClick();
        assertEquals("Podcasts", title(activity));

        app.setSelectedPodcast(new GenericPodcast("", "Ep 5", "http://localhost/ep5.mp3"));
        controller.pause().resume();
        // With an empty show, the colon is dropped and only the title is shown.
        assertEquals("EP 5", onAir(activity).getText().toString());

        // no selected podcast: a tap does nothing
        app.setSelectedPodcast(null);
        // The log is cleared so only events from the next tap are counted.
        ShadowLog.reset();
        button(activity).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(analytics().isEmpty());
    }

    private void assertStarted(Class<?> service, String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    static Button button(MainActivity activity) {
        return activity.findViewById(R.id.listenNowButton);
    }

    static TextView onAir(MainActivity activity) {
        return activity.findViewById(R.id.onAirTextView);
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.screenTitleTextView)).getText().toString();
    }

    // the pause icon is a bar filling the middle top to bottom; the play triangle leaves the middle
    // of the top row empty
    static boolean showsPause(Button button) {
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        Bitmap icon = ((BitmapDrawable) button.getCompoundDrawables()[2]).getBitmap();
        // On a 24-pixel-wide icon, the pixel checked is (12, 0): opaque for the pause bar,
        // transparent above the play triangle's point.
        return Color.alpha(icon.getPixel(icon.getWidth() / 2, 0)) > 0;
    }

    static String analytics() {
        StringBuilder events = new StringBuilder();
        // Each captured message is one logged event, such as "podcast Bundle[{action=play, ...}]";
        // the lines are joined so tests can search for the event name and its key=value pairs.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }
}
