/*
 * Schedules and posts reminder notifications through AlarmManager, and keeps their state in
 * PrefsRepository so a pending reminder can be armed again later. Chat openings and the first
 * install-date read call scheduleRetentionNotification. It stores message, title, type and hours
 * and sets a repeating alarm aimed at RetentionNotificationReceiver;
 * rescheduleRetentionNotification rebuilds that alarm from the stored values. The reminder text
 * comes from getRetentionMessage, which reads the group-open counts that addGroupName keeps in the
 * stored group_names list. showNotification builds the visible notification and picks the screen
 * it opens from the type.
 */
package chat.anti.helpers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.RegOne;
import chat.anti.receivers.BootReceiver;
import chat.anti.receivers.RetentionNotificationReceiver;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RetentionNotificationHelper {
    /**
     * Returns the custom message naming a group when any entry in the stored group_names list has
     * a positive count; otherwise it returns the default string. With entries Music (count 3) and
     * Art (count 0), the loop leaves chatName as "Music", the last entry with a count above zero.
     * "[[[CHAT_NAME]]]" in the template is then replaced by "Music".
     */
    public static String getRetentionMessage(Context context) {
        String defaultMessage = context.getString(R.string.RETENTION_NOT_DEFAULT_MESSAGE);
        PrefsRepository prefsRepository = PrefsRepository.getInstance();
        Map map = prefsRepository.getGroupOpens();
        List groupNames = new ArrayList();

        // A missing key, or a stored value that is not a List, leaves groupNames empty, so the
        // default message is returned.
        if (!map.isEmpty() && (map.containsKey("group_names") || map.containsValue("group_names"))) {
            Object groupNamesObject = map.get("group_names");
            if (groupNamesObject instanceof List) groupNames = (List) groupNamesObject;
        }

        String chatName = null;
        if (!groupNames.isEmpty()) {
            Iterator it = groupNames.iterator();
            while (it.hasNext()) {
                Map groupNamesMap = (Map) it.next();
                String name = groupNamesMap.get("name").toString();
                double count = (double) groupNamesMap.get("count");
                if (count > 0) chatName = name;
            }
        }

        if (chatName != null) {
            String customMessage = context.getString(R.string.RETENTION_NOT_CUSTOM_MESSAGE);
            return customMessage.replace("[[[CHAT_NAME]]]", chatName);
        }

        return defaultMessage;
    }

    /**
     * Returns the install time in epoch milliseconds, where a stored 0 means it was never
     * recorded. The first call stores the current time and arms the install_check alarm, which
     * fires after 10 minutes and then every 10 minutes until that alarm is replaced or cancelled.
     * Later calls only read the stored value.
     */
    public static long getInstallCheckTime(Context context) {
        PrefsRepository prefsRepository = PrefsRepository.getInstance();
        long checkInstallTime = prefsRepository.getInstallDate();

        if (checkInstallTime == 0) {
            checkInstallTime = new Date().getTime();
            prefsRepository.setInstallDate(checkInstallTime);
            String message = context.getString(R.string.INSTALL_CHECK_NOTIFICATION_MESSAGE);
            scheduleRetentionNotification(context, message, "install_check", 0);
        }

        return checkInstallTime;
    }

    /**
     * Only clears the stored chat counters; an alarm already set stays pending.
     */
    public static void resetRetentionState(Context context) {
        PrefsRepository.getInstance().clearChatCounters();
    }

    /**
     * Counts how often each named group is opened, in the stored group_names list. An existing
     * name gets its count raised by one even when the list is full. A new name is added with count
     * 1 only while the list has fewer than 10 entries, so the eleventh distinct name is dropped.
     * Null or empty names change nothing.
     */
    public static void addGroupName(String name, Context context) {
        if (name == null || name.isEmpty()) return;

        PrefsRepository prefsRepository = PrefsRepository.getInstance();

        Map map = prefsRepository.getGroupOpens();
        List groupNames = new ArrayList();

        if (map.containsKey("group_names") || map.containsValue("group_names")) {
            Object groupNamesObject = map.get("group_names");
            if (groupNamesObject instanceof List) groupNames = (List) groupNamesObject;
        }

        boolean containsGroup = false;
        Iterator iterator = groupNames.iterator();

        while (iterator.hasNext()) {
            Map groupNamesMap = (Map) iterator.next();
            String groupNameFromList = groupNamesMap.get("name").toString();
            double count = (double) groupNamesMap.get("count");
            // Matching is exact and case-sensitive, and the loop stops at the first matching
            // entry.
            if (name.equals(groupNameFromList)) {
                groupNamesMap.put("count", count + 1);
                containsGroup = true;
                break;
            }
        }

        // Put 10 names max
        if (groupNames.size() < 10 && !containsGroup) {
            Map groupNamesMap = new HashMap();
            groupNamesMap.put("name", name);
            groupNamesMap.put("count", 1);
            groupNames.add(groupNamesMap);
        }

        // The list is edited in place and the whole map is written back, so any other keys in the
        // map are kept.
        map.put("group_names", groupNames);
        prefsRepository.setGroupOpens(map);
    }

    /**
     * Only resets stored history through PrefsRepository; no alarm is cancelled here.
     */
    public static void cancelRetention(Context context) {
        PrefsRepository prefsRepository = PrefsRepository.getInstance();
        prefsRepository.resetParseHistory();
    }

    /**
     * Called from showNotification for every notification whose type is neither of the
     * install-check types.
     */
    public static void markRetentionShown(Context context) {
        PrefsRepository prefsRepository = PrefsRepository.getInstance();
        prefsRepository.markRetnotShown();
    }

    /**
     * Opening a chat sets the retention reminder a day ahead; it replaces the pending alarm, the
     * install check included, so the reminder comes a day after the last chat.
     */
    public static void onPrivateChatOpened(Context context) {
        scheduleRetentionNotification(context, getRetentionMessage(context), "retention", 24);
    }

    /**
     * As for a private chat; the message names the groups counted by addGroupName.
     */
    public static void onGroupChatOpened(Context context) {
        scheduleRetentionNotification(context, getRetentionMessage(context), "retention", 24);
    }

    /**
     * Arms a repeating alarm that delivers message, title and type to
     * RetentionNotificationReceiver, then saves these values with hours for
     * rescheduleRetentionNotification. Every call uses request code 0 and the same receiver, and
     * extras play no part in matching PendingIntents. So each call updates and replaces the one
     * pending alarm instead of adding another, and the cancel below matches that alarm without any
     * extras.
     */
    public static void scheduleRetentionNotification(Context context, String message, String type, long hours) {
        AlarmManager alarmManager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent  = new Intent(context, RetentionNotificationReceiver.class);

        String title = context.getString(R.string.APP_NAME);

        // The boot receiver is enabled on every call and is disabled only when the retention limit
        // stops the schedule.
        BootReceiver.enableBootReceiver(context);
        if (type.equals("retention")) {
            // Past this stored limit no retention alarm is set at all, and the one set before is
            // cancelled. Install-check types skip this check.
            if (PrefsRepository.getInstance().getRetnotShown() > 4) {
                BootReceiver.disableBootReceiver(context);
                alarmManager.cancel(PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return;
            }
        }

        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("type", type);

        // The alarm delivers to a receiver, so it needs a broadcast PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Zero hours means the short install-check delay: 10 * 60 * 1000 = 600,000 ms. Any other
        // value is converted from hours, so 24 gives 86,400,000 ms. The same value serves as both
        // the first delay and the repeat interval.
        long time = hours == 0 ? 10 * 60 * 1000 : hours * 60 * 60 * 1000;
        // Elapsed realtime keeps counting while the device sleeps and ignores wall-clock changes,
        // and the WAKEUP variant wakes the device to deliver the alarm. Inexact repeating lets the
        // system shift delivery so it can batch alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, time, pendingIntent);

        PrefsRepository prefsRepository = PrefsRepository.getInstance();
        // A null message keeps the last stored message, while title, type and hours are always
        // overwritten.
        if (message != null) {
            prefsRepository.setRetnotMessage(message);
        }
        prefsRepository.setRetnotTitle(title);
        prefsRepository.setRetnotType(type);
        prefsRepository.setRetnotHours(hours);
        KUtilsKt.logWithTag("scheduled", "retention_notifications");
    }

    /**
     * Arms the alarm again from the last stored message, title, type and hours. Nothing is
     * scheduled if any of the three strings is empty, for example before the first schedule.
     * Because it goes through scheduleRetentionNotification, the shown-count limit still applies
     * to the retention type.
     */
    public static void rescheduleRetentionNotification(Context context) {
        PrefsRepository prefsRepository = PrefsRepository.getInstance();
        String message = prefsRepository.getRetnotMessage();
        String title = prefsRepository.getRetnotTitle();
        String type = prefsRepository.getRetnotType();
        long hours = prefsRepository.getRetnotHours();

        if (!message.isEmpty() && !title.isEmpty() && !type.isEmpty()) {
            KUtilsKt.logWithTag("scheduling last", "retention_notifications");
            scheduleRetentionNotification(context, message, type, hours);
        }
    }

    /**
     * Posts one notification whose tap target depends on the type. Both install-check types open
     * RegOne, and the repeated one also carries a reg_problems flag. Every other type opens
     * MainSliderActivity and is marked as shown.
     */
    public static void showNotification(String message, String type, Context context) {
        Intent intent;

        if (type.equals("install_check")) {
            intent = new Intent(context, RegOne.class);
        } else if (type.equals("install_check_repeated")) {
            intent = new Intent(context, RegOne.class);
            intent.putExtra("reg_problems", true);
        } else {
            intent = new Intent(context, MainSliderActivity.class);
            RetentionNotificationHelper.markRetentionShown(context);
        }

        intent.putExtra("retention_notification", true);
        intent.putExtra("type", type);
        // If the target activity is already on top, it receives this intent instead of a new copy
        // being started; activities above an existing instance are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = KUtilsKt.createPendingActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("some_id", "some_name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Bitmap bigLogo = BitmapFactory.decodeResource(context.getResources(), R.raw.logo);
        String title = context.getString(R.string.APP_NAME);
        Notification notification;

        // From Android O, each type gets its own channel whose id is the type string. Creating a
        // channel again with the same id doesn't add a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(type, type, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("channel description");

            NotificationManager notificationManagerO = context.getSystemService(NotificationManager.class);

            notificationManagerO.createNotificationChannel(notificationChannel);
            Notification.Builder notificationBuilder = new Notification.Builder(context, type);

            if (bigLogo != null) notificationBuilder.setLargeIcon(bigLogo);
            notificationBuilder.setSmallIcon(R.raw.logo_white);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setGroup(type);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSound(Uri.parse("android.resource://com.antiland/2131755788"));
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notification = notificationBuilder.build();
        } else {
            // Before Android O there are no channels, so importance is set on the builder as a
            // priority.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

            if (bigLogo != null) notificationBuilder.setLargeIcon(bigLogo);
            notificationBuilder.setSmallIcon(R.raw.logo_white);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setGroup(type);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSound(Uri.parse("android.resource://com.antiland/2131755788"));
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notification = notificationBuilder.build();
        }

        // A fresh random id on each call means notifications normally stack instead of replacing
        // one another.
        int notificationId = Utils.randomInRange(1, 999999);

        if (notification != null) {
            notificationManager.notify(notificationId, notification);
        }
    }
}
