package chat.anti.helpers;

import android.app.Activity;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import chat.anti.interfaces.CustomCallback;

/**
 * The legacy push transport's bookkeeping: which chat and user channels this device listens to,
 * and whether the user has a private channel. The PubNub service itself is not part of this
 * build, so no channel receives anything here; live messages come through the message bus
 * (chat.anti.messagebus). Callbacks follow the app's convention: onProgress when done, onSuccess
 * with the error otherwise.
 */
public class PubNubHelper {

    public static boolean initialized = false;
    public static boolean privateChannelReady = false;

    private static final Set<String> channels = new LinkedHashSet<>();

    /** Starts listening on the current user's private channel (pvtChannelId, else the user id). */
    public static void init(Activity activity) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            return;
        }
        String channel = user.getString("pvtChannelId");
        subscribeToChannel(channel == null ? user.getObjectId() : channel);
        initialized = true;
    }

    public static void init(Activity activity, CustomCallback callback) {
        init(activity);
        if (callback != null) {
            callback.onProgress(null);
        }
    }

    public static void connect(Activity activity, CustomCallback callback) {
        init(activity, callback);
    }

    public static void disconnect(Activity activity) {
        synchronized (channels) {
            channels.clear();
        }
        initialized = false;
        privateChannelReady = false;
    }

    public static void subscribeToChat(String dialogueId) {
        subscribeToChannel(dialogueId);
    }

    public static void unsubscribeFromChat(String dialogueId) {
        synchronized (channels) {
            channels.remove(dialogueId);
        }
    }

    public static void subscribeToChannel(String channel) {
        if (channel == null) {
            return;
        }
        synchronized (channels) {
            channels.add(channel);
        }
    }

    /** Gives the current user a private channel id and saves it on the user. */
    public static void upgradeProfile(Activity activity, CustomCallback callback) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            if (callback != null) {
                callback.onSuccess("no user");
            }
            return;
        }
        user.put("pvtChannelId", UUID.randomUUID().toString());
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (callback == null) {
                    return;
                }
                if (e == null) {
                    callback.onProgress(null);
                } else {
                    callback.onSuccess(e.getMessage());
                }
            }
        });
    }
}
