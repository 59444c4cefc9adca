/*
 * Reads fields from a screenshot event message made of a type plus a body holding dialogueId and a
 * user with profileName and avatar.idx. When a field is missing or has the wrong type, its getter
 * reports the exception to Crashlytics and returns a fallback. The fallback is -1 for the avatar
 * index and an empty string for the others.
 */
package chat.anti.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

public class ScreenshotMessageParser {
    private final JsonObject message;

    public ScreenshotMessageParser(JsonObject message) {
        this.message = message;
    }

    public int getAvatarIdx() {
        try {
            // A missing object along this path yields null and then a NullPointerException, which
            // the catch turns into -1.
            return message.getAsJsonObject("body").getAsJsonObject("user").getAsJsonObject("avatar").get("idx").getAsInt();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return -1;
        }
    }

    public String getDialogueId() {
        try {
            return message.getAsJsonObject("body").get("dialogueId").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    public String getType() {
        try {
            return message.get("type").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    public String getProfileName() {
        try {
            return message.getAsJsonObject("body").getAsJsonObject("user").get("profileName").getAsString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }
}
