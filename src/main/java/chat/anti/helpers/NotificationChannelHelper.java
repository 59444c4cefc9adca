/*
 * Builds an Android NotificationChannel from an id, a display name and an importance level in one
 * static call, returning a new channel each time.
 */
package chat.anti.helpers;

import android.app.NotificationChannel;

public abstract class NotificationChannelHelper {

    public static NotificationChannel createNotificationChannel(
            String id,
            CharSequence name,
            int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
