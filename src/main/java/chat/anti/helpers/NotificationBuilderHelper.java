/*
 * Wraps the Android Notification.Builder constructor that takes a channel id, so each call returns
 * a new builder for that channel.
 */
package chat.anti.helpers;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderHelper {
    public static Notification.Builder createNotificationBuilder(Context context, String id) {
        return new Notification.Builder(context, id);
    }
}
