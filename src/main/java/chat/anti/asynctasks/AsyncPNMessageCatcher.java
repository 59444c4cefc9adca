/*
 * Routes an incoming push payload to the matching handler on a background thread. When the payload
 * has a "type" field, that value picks the handler. Untyped payloads are recognised by their
 * "blocked" with "by" or "whom" keys, or by a "deleteChat" key. Everything else, including unknown
 * types, goes to Utils.handleIncomingMessage. Handlers that need an activity receive it directly,
 * while notification builders receive the application context captured in the constructor.
 */
package chat.anti.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;

import com.google.gson.JsonObject;

public class AsyncPNMessageCatcher extends AsyncTask {

    private Activity activity;
    private Context appContext;
    private final JsonObject payload;
    private final String dialogueId;
    private final boolean silent;

    public AsyncPNMessageCatcher(JsonObject payload, Activity activity, String dialogueId, boolean silent) {
        this.payload = payload;
        // Read at construction, so a null activity throws here rather than later in the background
        // step.
        this.appContext = activity.getApplicationContext();
        this.activity = activity;
        this.dialogueId = dialogueId;
        this.silent = silent;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        String type = null;
        if (payload.has("type")) {
            try {
                // toString on a Gson element gives its JSON form, so a string type arrives as
                // "\"mention\"" and the quote characters are removed, leaving mention; if an
                // exception is thrown it is printed and the task carries on with whatever value
                // type holds.
                type = payload.get("type").toString();
                if (type != null && !type.isEmpty()) {
                    type = type.replace("\"", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (type != null) {
            switch (type) {
                case "private_notification":
                    Utils.handleIncomingMessage(payload, activity, dialogueId, silent);
                    return null;
                case "profile.emailVerified":
                    // After confirming the email, control falls into the next case, so the same
                    // payload is also handled as an incoming message.
                    Utils.confirmEmail(activity, payload);
                    // falls through
                case "message.event.reported":
                    Utils.handleIncomingMessage(payload, activity, dialogueId, silent);
                    return null;
                case "dialogue.presence.screenCapture":
                case "dialogue.presence.screenShot":
                    Utils.showScreenshotNotification(activity, payload);
                    return null;
                case "friend_request":
                    KUtilsKt.showFriendRequestNotification(payload, appContext);
                    return null;
                case "friend_request_accepted":
                    KUtilsKt.showFriendAcceptedNotification(payload, appContext);
                    return null;
                case "message_like":
                    KUtilsKt.showLikeNotification(payload, appContext);
                    return null;
                case "mention":
                    Utils.handleInAppNotification(payload, appContext, dialogueId);
                    return null;
                case "join_notification":
                    Utils.handleInAppNotification(payload, appContext, dialogueId);
                    return null;
                case "love_notification":
                    KUtilsKt.handleBanPush(payload, appContext);
                    return null;
                // Unrecognised types leave the switch and reach handleIncomingMessage just below.
                default:
                    break;
            }
            Utils.handleIncomingMessage(payload, activity, dialogueId, silent);
        } else if (payload.has("blocked") && (payload.has("by") || payload.has("whom"))) {
            KUtilsKt.applyBlockNotification(payload, activity, dialogueId);
        } else if (payload.has("deleteChat")) {
            KUtilsKt.handleDeleteChatPush(payload, activity, dialogueId);
        } else {
            Utils.handleIncomingMessage(payload, activity, dialogueId, silent);
        }
        return null;
    }
}
