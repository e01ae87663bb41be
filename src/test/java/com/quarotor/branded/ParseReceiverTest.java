/*
 * Tests ParseReceiver by broadcasting pushes in the form Parse delivers them and reading the
 * results from the shadow NotificationManager. It covers a summary plus an individual
 * notification, sound choice, a picture from media-url, silent refresh on the chat screen, and a
 * tap that logs analytics and deep-links into MainActivity. receive clears earlier notifications
 * first, so each check sees only the push just sent.
 */
package com.quarotor.branded;

import static com.quarotor.branded.ListenLiveWidgetFragmentTest.analytics;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.parsepush.ParseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParseReceiverTest {
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void alertPostsSummaryAndNotification() {
        // A push without an "alert" posts nothing.
        receive("{\"title\":\"No alert\"}");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        Notification notification = receive("{\"alert\":\"Tonight: live session\"}");
        // The summary is posted under ParseReceiver.NOTIFICATION_ID, and individual() returns the
        // other notification.
        Notification summary = shadowOf(notificationManager).getNotification(ParseReceiver.NOTIFICATION_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The summary and the individual notification carry the same channel, title, text and
        // big-text style.
        for (Notification posted : new Notification[]{summary, notification}) {
            assertEquals("branded_notification_channel", posted.getChannelId());
            assertEquals("Radio", posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Tonight: live session", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(Notification.BigTextStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
        }
    }

    // From Android 8 the channel's sound rules and NotificationCompat drops the notification's own:
    // the push's sound choice is read as Android 7.1 builds it.
    @Test
    public void soundFollowsThePushAndTheSetting() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as Android 7.1 and restored in finally, so later tests see the real
        // value again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Notification own = receive("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
            // The test expects "push-sound.wav" to play the app's raw resource R.raw.push_sound.
            assertEquals(Uri.parse("android.resource://com.quarotor.branded/" + R.raw.push_sound), own.sound);

            // A sound name with no matching resource gives every default; a push with no sound key
            // gives vibration only.
            assertEquals(Notification.DEFAULT_ALL, receive("{\"alert\":\"a\",\"sound\":\"bell.caf\"}").defaults);
            assertEquals(Notification.DEFAULT_VIBRATE, receive("{\"alert\":\"a\"}").defaults);

            // commit writes synchronously, so the receiver sees the PushSounds setting turned off
            // when the next push arrives.
            app.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putBoolean("PushSounds", false).commit();
            Notification muted = receive("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
            assertNull(muted.sound);
            // With the setting off, even a known sound is dropped and only vibration is left.
            assertEquals(Notification.DEFAULT_VIBRATE, muted.defaults);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mediaUrlShowsThePicture() throws Exception {
        File image = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Notification notification = receiveWithMedia("New cover", "file://" + image.getPath());
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // A width of 64 shows the picture is the decoded image.
        assertEquals(64, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

        // an image that fails to load still leaves the alert, as text
        Notification textOnly = receiveWithMedia("Cover missing", "file://" + new File(app.getCacheDir(), "none.png").getPath());
        assertEquals("Cover missing", textOnly.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), textOnly.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void chatPushOnTheChatScreenOnlyRefreshesIt() {
        // While the chat screen is showing, a chat push only broadcasts a refresh and posts no
        // notification.
        app.setOnChatScreen(true);
        receive("{\"alert\":\"hi\",\"url\":\"app://chat/Morning%20Show\"}");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ParseReceiver.ACTION_RESP_MESSAGE, refresh.getAction());
        assertTrue(refresh.hasCategory(Intent.CATEGORY_DEFAULT));
        // The show name reaches the refresh broadcast URL-decoded: "Morning%20Show" becomes
        // "Morning Show".
        assertEquals("Morning Show", refresh.getStringExtra("deepLinkShowName"));

        app.setOnChatScreen(false);
        receive("{\"alert\":\"hi\",\"url\":\"app://chat/Morning%20Show\"}");
        // Off the chat screen, the same push posts the summary and the individual notification:
        // two in all.
        assertEquals(2, shadowOf(notificationManager).size());
    }

    @Test
    public void openingAPushLogsItAndOpensItsLink() {
        // An alert of 120 x characters.
        String alert = new String(new char[120]).replace('\0', 'x');
        Notification notification = receive("{\"alert\":\"" + alert + "\",\"url\":\"app://chat/Morning%20Show\",\"pushStatusId\":\"p1\"}");
        // The tap is simulated by sending the content intent's saved broadcast.
        app.sendBroadcast(shadowOf(notification.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();

        String events = analytics();
        assertTrue(events, events.contains("push_notification_tap Bundle[{") && events.contains("alert_id=p1"));
        // The logged alert is cut to 97 characters: the log holds the first 97 x's but not 98.
        assertTrue(events, events.contains(alert.substring(0, 97)) && !events.contains(alert.substring(0, 98)));
        assertTrue(events, events.contains("live_chat Bundle[{") && events.contains("origin=message push"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TOP, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        // Starting MainActivity with that intent runs its onCreate deep link; setup resumes it, so
        // the chat flag is set.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("Chat: Morning Show", title(activity));
        assertTrue(app.isOnChatScreen());
    }

    private static Intent push(String json) {
        // The action and the data extra, as Parse sends a received push.
        return new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json);
    }

    // delivers the push as Parse does and returns the individual notification it posted
    private Notification receive(String json) {
        notificationManager.cancelAll();
        app.sendBroadcast(push(json));
        // The receiver's work queued on the main looper runs before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return individual();
    }

    private Notification receiveWithMedia(String alert, String mediaUrl) throws InterruptedException {
        notificationManager.cancelAll();
        app.sendBroadcast(push("{\"alert\":\"" + alert + "\",\"media-url\":\"" + mediaUrl + "\"}"));
        // the image loads on Universal Image Loader's own threads
        for (int i = 0; i < 200 && shadowOf(notificationManager).size() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return individual();
    }

    private Notification individual() {
        for (Notification posted : shadowOf(notificationManager).getAllNotifications()) {
            // The first notification that is not the group summary is the individual one.
            if ((posted.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                return posted;
            }
        }
        // Null when nothing was posted, or only a summary.
        return null;
    }
}
