/*
 * Broadcast receiver that asks RetentionNotificationHelper to reschedule the retention
 * notification once the device reports BOOT_COMPLETED. The two static methods switch this receiver
 * component on or off through the package manager, so boot broadcasts reach it only while it is
 * enabled. DONT_KILL_APP lets the running app keep going while the component state changes.
 */
package chat.anti.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import chat.anti.helpers.RetentionNotificationHelper;
import chat.anti.helpers.Utils;

public class BootReceiver extends BroadcastReceiver {

    /**
     * The component state set here persists across restarts, so after this call the system stops
     * delivering the boot broadcast to this receiver until enableBootReceiver runs.
     */
    public static void disableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Utils.logMessage("boot received, rescheduling notifications");
            RetentionNotificationHelper.rescheduleRetentionNotification(context);
        }
    }
}
