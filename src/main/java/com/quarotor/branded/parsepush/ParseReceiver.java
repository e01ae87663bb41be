package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Description:  Receive push notification messages from Parse
 */
public class ParseReceiver extends ParsePushBroadcastReceiver {
    /**
     * Broadcast action sent to a listening chat screen instead of posting a notification; any
     * receiver must filter on this exact string and the default category.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
    /**
     * Every summary and individual notification shares this group key, so on Android N and later
     * they collapse under one summary.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.xlcountry1007.NOTIFICATION_GROUP";
    /**
     * Fixed id for the group summary; reposting with it replaces the earlier summary rather than
     * stacking new ones.
     */
    public static final int NOTIFICATION_ID = 888888;

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Only Parse pushes carry their JSON payload under "com.parse.Data"; without it nothing is
        // logged and no activity is opened.
        if (intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));
                String urlFromOptions = data.optString("url");
                String messageFromAlert = data.optString("alert");
                String pushStatusId = data.optString("pushStatusId");

                // optString returns an empty string rather than null for a missing key, so this
                // check always passes and analytics are logged even for pushes without a url or
                // alert.
                if (urlFromOptions != null && messageFromAlert != null) {
                    Bundle analyticsBundle = new Bundle();
                    // Message and url are cut to 97 characters before being sent as analytics
                    // parameter values.
                    analyticsBundle.putString("message", Utility.truncate(messageFromAlert, 97));
                    analyticsBundle.putString("url", Utility.truncate(urlFromOptions, 97));
                    analyticsBundle.putString("source", "push_notification");

                    if (pushStatusId != null && !pushStatusId.isEmpty()) {
                        analyticsBundle.putString("alert_id", pushStatusId);
                    }

                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", analyticsBundle);

                    // Chat deep links also count as a live chat entry, logged in addition to the
                    // tap event.
                    if (urlFromOptions.startsWith("app://chat")) {
                        Bundle liveChatBundle = new Bundle();
                        liveChatBundle.putString("action", "entry");
                        liveChatBundle.putString("origin", "message push");

                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", liveChatBundle);
                    }
                }

                // When a push notification is opened in the app
                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                Intent i = new Intent(context, MainActivity.class);
                // All original extras, including the Parse payload, are forwarded so MainActivity
                // can read the url and route the deep link.
                if (intent.getExtras() != null) {
                    i.putExtras(intent.getExtras());
                }
                // NEW_TASK is needed because a receiver context has no activity task; CLEAR_TOP
                // reuses an existing MainActivity instead of stacking another.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPushReceive(Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));
                System.out.println("PUSH RECEIVED");

                boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();
                String url = data.optString("url");
                // A chat push is turned into a refresh broadcast only while the chat screen is
                // showing; otherwise it falls through and becomes a normal notification.
                if (url != null && url.startsWith("app://chat") && isOnChatScreen) {
                    //if the push is a chat push and the chat fragment is listening then just send a chat refresh and do nothing else
                    Intent chatRefreshIntent = new Intent();
                    chatRefreshIntent.setAction(ACTION_RESP_MESSAGE);
                    chatRefreshIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    String[] parts;
                    parts = url.split("app://");
                    String full = parts[1];
                    parts = full.split("/");
                    if (parts != null && parts.length > 1 && !parts[1].isEmpty()) {
                        try {
                            chatRefreshIntent.putExtra("deepLinkShowName", URLDecoder.decode(parts[1], "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    context.sendBroadcast(chatRefreshIntent);
                } else {
                    String title = null;
                    if (data.has("title")) {
                        title = data.getString("title");
                    }

                    String messageFromAlert = null;
                    if (data.has("alert")) {
                        messageFromAlert = data.getString("alert");
                    }

                    boolean playPushSound = false;
                    boolean usePushSoundSetting = true;
                    if (data.has("sound")) {
                        //case #1 - Parse "sound" property provided and it is not "push-sound.wav" so push indicated to use default notification sound setting.
                        //case #2 - Parse "sound" property provided and it is "push-sound.wav" so push indicated to use our sound and not the default
                        //no "sound" property - only vibrate
                        playPushSound = true;
                        // Any sound value other than "push-sound.wav" means the system default
                        // sound; that exact file name selects the app's own sound.
                        usePushSoundSetting = !(data.getString("sound").equals("push-sound.wav"));
                    }

                    if (data.has("media-url")) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();

                        String imageUrl = data.getString("media-url");
                        // Copies into final locals so the async image callback can capture them.
                        final String finalMessageFromAlert = messageFromAlert;
                        final String finalTitle = title;
                        final boolean finalPlayPushSound = playPushSound;
                        final boolean finalUsePushSoundSetting = usePushSoundSetting;
                        // Loading is asynchronous, so the notification is posted later from the
                        // callback; a failed or cancelled load posts it as text.
                        ImageLoader.getInstance().loadImage(imageUrl, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // A null bitmap still posts a notification, just as text.
                                if (loadedImage != null) {
                                    if (finalMessageFromAlert != null) {
                                        generateNotification(context, intent, finalTitle, finalMessageFromAlert, loadedImage, finalPlayPushSound, finalUsePushSoundSetting);
                                    }
                                } else {
                                    if (finalMessageFromAlert != null) {
                                        generateNotification(context, intent, finalTitle, finalMessageFromAlert, null, finalPlayPushSound, finalUsePushSoundSetting);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                onLoadingComplete(imageUri, view, null);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                onLoadingComplete(imageUri, view, null);
                            }
                        });
                    } else {
                        //no image URL so build notification here without image
                        if (messageFromAlert != null) {
                            generateNotification(context, intent, title, messageFromAlert, null, playPushSound, usePushSoundSetting);
                        }
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //if we don't include image then bitmap is null (in this case, BigTextStyle is used)
    private void generateNotification(Context context, Intent intent, String pushTitle, String pushMessage, Bitmap pushImage, boolean playPushSound, boolean usePushSoundSetting) {
        //random request code so each PendingIntent keeps its own extras
        Random random = new Random();
        // Gives a request code in 999..9997; a distinct code keeps FLAG_UPDATE_CURRENT from
        // overwriting another notification's extras, though two pushes can still draw the same
        // number.
        int requestCode = random.nextInt(8999) + 999;

        Intent openNotificationIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        openNotificationIntent.putExtras(intent.getExtras());
        // Restricting to our package keeps the open broadcast from reaching other apps.
        openNotificationIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, openNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String titleToUse = null;
        if (pushTitle == null) {
            // The app name is used as title when the push has none.
            titleToUse = context.getResources().getString(R.string.app_name);
        }
        else {
            titleToUse = pushTitle;
        }

        //build the summary notification
        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleToUse)
                .setContentText(pushMessage)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)//set group here so we can also set the summary
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        //build the individual notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleToUse)
                .setContentText(pushMessage)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);//set group here so we can also set the summary

        if (pushImage != null) {
            //show the image as large icon and as big picture; the large icon is hidden when expanded
            summaryBuilder.setLargeIcon(pushImage);
            // bigLargeIcon(null) hides the large icon in the expanded view so the image isn't
            // shown twice.
            summaryBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(pushImage)
                    .bigLargeIcon(null));

            //show the image as large icon and as big picture; the large icon is hidden when expanded
            builder.setLargeIcon(pushImage);
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(pushImage)
                    .bigLargeIcon(null));
        } else {
            summaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage));
        }

        //push sounds are enabled unless the setting was stored as off
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // Sound defaults to on until the "PushSounds" preference has been stored.
        boolean useSound = sharedPreferences.contains("PushSounds") ? sharedPreferences.getBoolean("PushSounds", false) : true;
        if (useSound) {
            if (playPushSound && !usePushSoundSetting) {
                //case #2 - Parse "sound" property provided and it is "push-sound.wav" so push indicated to use our sound and not the default
                summaryBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            }
            else if (playPushSound && usePushSoundSetting) {
                //case #1 - Parse "sound" property provided and it is not "push-sound.wav" so push indicated to use default notification sound setting.
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
            else {
                //sound is on in our app but push should not have one
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        }
        else {
            //sound is off in our app (Settings fragment) so don't play a sound for push notifications in any case
            summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // Ids are 1000..9998, never equal to NOTIFICATION_ID, but two pushes may collide and
        // replace each other.
        int uniqueNotificationId = random.nextInt(8999) + 1000;

        // Group summaries only take effect from Android N; on earlier versions just the individual
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //the summary uses the fixed NOTIFICATION_ID, so each new summary replaces the previous one
            notificationManager.notify(NOTIFICATION_ID, summaryBuilder.build());
        }

        //post the individual notification
        notificationManager.notify(uniqueNotificationId, builder.build());
    }
}
