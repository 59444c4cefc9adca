package chat.anti.helpers;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the dialogue ids shown as floating chat heads and starts or stops the chat-head service
 * to match.
 */
public class ChatHeadHelper {

    public static List<String> chatHeads = new ArrayList<>();

    public static void update(Activity activity) {
        Intent service = new Intent().setClassName(activity, "chat.anti.services.ChatHeadService");
        if (!chatHeads.isEmpty() && Settings.canDrawOverlays(activity)) {
            activity.startService(service);
        } else {
            activity.stopService(service);
        }
    }
}
