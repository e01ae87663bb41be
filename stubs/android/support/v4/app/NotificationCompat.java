// Stand-in for the old support library's NotificationCompat (com.android.support is not served):
// only the two classes Parse's ParsePushBroadcastReceiver links against. Nothing here calls them.
package android.support.v4.app;

public class NotificationCompat {
    public abstract static class Style {
    }

    /**
     * Empty here, unlike the library's class.
     */
    public static class BigTextStyle extends Style {
    }
}
