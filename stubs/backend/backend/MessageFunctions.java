// Stand-in for the app server's functions on a chat's messages and members (the chat screen's
// media, message actions and member list): each answer is computed from Backend's state and the
// request, in the shape its callers in the app read.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;

final class MessageFunctions {
    /** How long after its last presence ping a user counts as online. */
    private static final Duration ONLINE = Duration.ofMinutes(2);

    private MessageFunctions() {
    }

    static void register(Backend backend) {
        // KUtilsKt.loadActiveUsers: the profiles (Utils.parseProfile's fields) of the dialogue's
        // people who are online in it now.
        backend.function("getActiveUsers", (user, params) -> {
            Functions.signedIn(user);
            JsonObject dialogue = backend.table("Dialogues").get(Functions.string(params, "dialogue"));
            if (dialogue == null) throw new Backend.ParseError(101, "Object not found.");
            JsonArray answer = new JsonArray();
            for (JsonObject each : backend.objects("_User")) {
                if (ChatFunctions.isIn(dialogue, Backend.id(each)) && onlineIn(each, Backend.id(dialogue))) answer.add(profile(each));
            }
            return answer;
        });
    }

    /** Whether the user's last presence ping (HereNowHelper) was in this dialogue, lately. */
    static boolean onlineIn(JsonObject user, String dialogueId) {
        return dialogueId.equals(Functions.string(user, "presentIn")) && user.has("lastPing")
                && Instant.parse(user.get("lastPing").getAsString()).isAfter(Instant.now().minus(ONLINE));
    }

    static JsonObject profile(JsonObject user) {
        JsonObject profile = new JsonObject();
        for (String key : Functions.PROFILE) {
            if (user.has(key) && !user.get(key).isJsonNull()) profile.add(key, user.get(key));
        }
        return profile;
    }
}
