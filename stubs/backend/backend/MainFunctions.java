// Stand-in for the app server's functions behind the main screen: leaving and deleting chats from
// the list, the favourites backup, a dialogue fetched by id (deep links, notifications) and the
// presence heartbeat. Each answer is computed from Backend's state and the request.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;

final class MainFunctions {
    private MainFunctions() {
    }

    static void register(Backend backend) {
        // MainFragment deletes a private chat from the list: the caller leaves it (its side of the
        // dialogue is emptied and kept in leftIds), the other person keeps it.
        backend.function("exitPrivateChat", (user, params) -> {
            JsonObject dialogue = dialogueOf(backend, user, params.get("chat"));
            for (String side : new String[]{"founderId", "guestId"}) {
                if (Backend.id(user).equals(Functions.string(dialogue, side))) dialogue.remove(side);
            }
            return leave(dialogue, user);
        });

        // Utils.confirmExitGroup and MainFragment's multi-select delete: the caller leaves the group.
        backend.function("exitGroupChat", (user, params) -> {
            JsonObject dialogue = dialogueOf(backend, user, params.get("chat"));
            JsonPrimitive me = new JsonPrimitive(Backend.id(user));
            for (String list : new String[]{"members", "admins"}) {
                if (dialogue.has(list)) dialogue.getAsJsonArray(list).remove(me);
            }
            if (me.getAsString().equals(Functions.string(dialogue, "founderId"))) dialogue.remove("founderId");
            return leave(dialogue, user);
        });

        // FavoritesRepository: the favourite chat ids go to the user's "more" object, which
        // saveUserFavorites fetches at the next start.
        backend.function("backup", (user, params) -> {
            Functions.signedIn(user);
            JsonObject more = user.has("more") ? backend.table("More").get(user.getAsJsonObject("more").get("objectId").getAsString()) : null;
            if (more == null) {
                more = backend.create("More", new JsonObject());
                user.add("more", Functions.pointer("More", more));
            }
            JsonObject fields = new JsonObject();
            fields.add("favorites", params.get("favorites"));
            Backend.apply(more, fields);
            return new JsonPrimitive(more.getAsJsonArray("favorites").size());
        });

        // Utils.fetchDialogue reads the dialogue's fields from a map; a private chat only for its two people.
        backend.function("getDialogue", (user, params) -> {
            Functions.signedIn(user);
            JsonObject dialogue = backend.table("Dialogues").get(Functions.string(params, "dialogueId"));
            boolean isPrivate = dialogue != null && dialogue.has("private") && dialogue.get("private").getAsBoolean();
            if (dialogue == null || isPrivate && !ChatFunctions.isIn(dialogue, Backend.id(user))) {
                throw new Backend.ParseError(101, "Object not found.");
            }
            JsonObject answer = dialogue.deepCopy();
            answer.remove("updatedAtByClient");
            for (String side : new String[]{"founder", "guest"}) {
                JsonObject person = backend.table("_User").get(Functions.string(dialogue, side + "Id"));
                if (person != null && person.has("avatar")) answer.add(side + "Avatar", person.get("avatar"));
            }
            return answer;
        });

        // HereNowHelper's heartbeat: the caller is present (in the dialogue it names, if any);
        // answers how many people pinged that dialogue within the last minute.
        backend.function("v1:dialogue.presence.ping", (user, params) -> {
            Functions.signedIn(user);
            user.add("lastPresenceAt", Functions.date(Instant.now()));
            JsonObject dialogue = backend.table("Dialogues").get(Functions.string(params, "dialogueId"));
            if (dialogue == null) return new JsonPrimitive(0);
            JsonObject presence = dialogue.has("presence") ? dialogue.getAsJsonObject("presence") : new JsonObject();
            presence.addProperty(Backend.id(user), Instant.now().toEpochMilli());
            dialogue.add("presence", presence);
            long since = Instant.now().toEpochMilli() - 60_000;
            return new JsonPrimitive(presence.entrySet().stream().filter(e -> e.getValue().getAsLong() >= since).count());
        });
    }

    /** The dialogue of that id that the caller is in. */
    private static JsonObject dialogueOf(Backend backend, JsonObject user, com.google.gson.JsonElement chat) throws Backend.ParseError {
        Functions.signedIn(user);
        JsonObject dialogue = chat == null ? null : backend.table("Dialogues").get(chat.getAsString());
        if (dialogue == null || !ChatFunctions.isIn(dialogue, Backend.id(user))) {
            throw new Backend.ParseError(141, "chat not found");
        }
        return dialogue;
    }

    private static JsonPrimitive leave(JsonObject dialogue, JsonObject user) {
        JsonArray left = dialogue.has("leftIds") ? dialogue.getAsJsonArray("leftIds") : new JsonArray();
        left.add(Backend.id(user));
        dialogue.add("leftIds", left);
        dialogue.addProperty("updatedAt", Backend.now());
        return new JsonPrimitive(Backend.id(dialogue));
    }
}
