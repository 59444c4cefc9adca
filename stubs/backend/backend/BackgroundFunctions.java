// Stand-in for the app server's functions behind the app's background jobs: presence (the
// heartbeat and leave of HereNowHelper), kept on the caller's user object.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class BackgroundFunctions {
    private BackgroundFunctions() {
    }

    static void register(Backend backend) {
        // Sent every 30 s while the app shows: the caller is online, in the dialogue given if any.
        // Answers how many users are present there.
        backend.function("v1:dialogue.presence.ping", (user, params) -> {
            Functions.signedIn(user);
            user.addProperty("lastPing", Backend.now());
            String dialogueId = Functions.string(params, "dialogueId");
            if (dialogueId == null) user.remove("presentIn");
            else user.addProperty("presentIn", dialogueId);
            return new JsonPrimitive(present(backend, dialogueId));
        });

        // The caller left the dialogue given (or, without one, whichever it was in).
        backend.function("v1:dialogue.presence.leave", (user, params) -> {
            Functions.signedIn(user);
            String dialogueId = Functions.string(params, "dialogueId");
            if (dialogueId == null || dialogueId.equals(Functions.string(user, "presentIn"))) user.remove("presentIn");
            return new JsonPrimitive(present(backend, dialogueId));
        });
    }

    private static long present(Backend backend, String dialogueId) {
        if (dialogueId == null) return 0;
        return backend.table("_User").values().stream()
                .filter(each -> MessageFunctions.onlineIn(each, dialogueId)).count();
    }
}
