/*
 * Receives the broadcast behind each retention or install-check notification, shows the
 * notification and schedules the next one through RetentionNotificationHelper. The intent's "type"
 * extra picks the case. "retention" builds a fresh message and schedules another retention with a
 * delay argument of 24. "install_check" shows the given message and schedules an
 * "install_check_repeated" with delay 0. "install_check_repeated" shows the message and schedules
 * itself again with 24, so that chain keeps renewing itself on each receipt.
 */
package chat.anti.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import chat.anti.helpers.AnalyticsHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.RetentionNotificationHelper;

public class RetentionNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context,Intent intent) {
        final String msg = intent.getStringExtra("message");
        // A null type makes the receiver return right after logging, and an unknown type matches
        // no case, so in both cases nothing is shown or scheduled.
        final String received = intent.getStringExtra("type");

        // Any exception is logged and swallowed. If showNotification throws, the scheduling call
        // after it in the same case is skipped too, so no next notification is set.
        try {

            String logMessage = "received: " + msg;
            KUtilsKt.logWithTag(logMessage, "retention_notifications");

            if (received == null) {
                return;
            }

            switch(received) {
                case "retention":
                    // The incoming "message" extra is not used for this case; the helper supplies
                    // the text, and that same text is passed on to the next schedule.
                    String message = RetentionNotificationHelper.getRetentionMessage(context);
                    RetentionNotificationHelper.showNotification(message, received, context);
                    RetentionNotificationHelper.scheduleRetentionNotification(context, message, received, 24L);
                    AnalyticsHelper.logEvent("retention notification shown", context);
                    break;
                case "install_check":
                    RetentionNotificationHelper.showNotification(msg, received, context);
                    // Schedules the follow-up under the repeated type, so the next broadcast lands
                    // in the case below instead of this one.
                    RetentionNotificationHelper.scheduleRetentionNotification(context, msg, "install_check_repeated", 0L);
                    AnalyticsHelper.logEvent("install check notification shown", context);
                    break;
                case "install_check_repeated":
                    RetentionNotificationHelper.showNotification(msg, received, context);
                    // Reschedules its own type with the same message, which keeps the repeated
                    // chain going.
                    RetentionNotificationHelper.scheduleRetentionNotification(context, msg, received, 24L);
                    AnalyticsHelper.logEvent("repeated install check notification shown", context);
                    break;
            }

        } catch (Exception e) {
            KUtilsKt.logWithTag("exception in showing notification ", "retention_notifications");
            e.printStackTrace();
        }
    }
}
