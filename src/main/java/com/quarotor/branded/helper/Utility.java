package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Class Description:  Helpers shared by the screens and receivers
 */
public class Utility {

    public static int pixelsFromDP(Context context, int dp) {
        // For example, 16 dp at density 2.75 rounds to 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String truncate(String text, int length) {
        // truncate("abcdef", 3) gives "abc". The text must not be null and the length must not be
        // negative.
        return text.length() > length ? text.substring(0, length) : text;
    }

    /**
     * Opens in MainActivity the screen an app:// link names: app://listenlive, app://podcasts,
     * app://chat or app://chat/<URL-encoded show name>. A non-empty title is shown as given; a
     * link it does not know changes nothing. No screen here takes arguments.
     */
    public static void deepLink(String url, String title, MainActivity activity, Bundle arguments) {
        String screenTitle;
        boolean chat = false;
        if (url.equals("app://listenlive")) {
            screenTitle = activity.getString(R.string.listen_live);
        } else if (url.equals("app://podcasts")) {
            screenTitle = activity.getString(R.string.podcasts);
        } else if (url.equals("app://chat") || url.startsWith("app://chat/")) {
            chat = true;
            screenTitle = activity.getString(R.string.chat);
            String show = url.substring("app://chat".length()).replaceFirst("^/", "");
            if (!show.isEmpty()) {
                try {
                    screenTitle = activity.getString(R.string.chat_show, URLDecoder.decode(show, "UTF-8"));
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return;
        }
        // A null url throws at the first equals above.
        activity.showScreen(title != null && !title.isEmpty() ? title : screenTitle, chat);
    }
}
