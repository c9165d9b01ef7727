/*
 * Wraps NotificationChannel construction so callers can get a channel from an id, name and
 * importance.
 */
package sk.velvanex.otaupdate;

import android.app.NotificationChannel;

public final class NotificationChannelCreator {
    public static void init() {
    }

    /**
     * The NotificationChannel class exists only from Android API level 26.
     */
    public static NotificationChannel createChannel(String channel_id, CharSequence channel_name, int importance) {
        return new NotificationChannel(channel_id, channel_name, importance);
    }
}
