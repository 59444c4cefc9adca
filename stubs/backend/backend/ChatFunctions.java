// Stand-in for the app server's chat functions. A dialogue is a stored "Dialogues" object with the
// fields the app reads from one (DBHelper.saveDialogues): founderId, foundername, guestId, guestname
// (a group's name), private, public, lastmessage, lastSenderId, msgCount, updatedAtByClient (a Date),
// and for groups members (the ids of who joined) and admins.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;

final class ChatFunctions {
    private ChatFunctions() {
    }

    static void register(Backend backend) {
        // DialogueRepositoryImpl.getMyChats: the caller's dialogues changed since the given date, as DialogueDto.
        backend.function("v2:chat.my", (user, params) -> {
            Functions.signedIn(user);
            Instant since = Instant.parse(params.getAsJsonObject("since").get("iso").getAsString());
            JsonArray answer = new JsonArray();
            for (JsonObject dialogue : backend.objects("Dialogues")) {
                if (isIn(dialogue, Backend.id(user)) && !updatedAt(dialogue).isBefore(since)) answer.add(dto(backend, dialogue));
            }
            return answer;
        });
    }

    static boolean isIn(JsonObject dialogue, String userId) {
        return userId.equals(Functions.string(dialogue, "founderId")) || userId.equals(Functions.string(dialogue, "guestId"))
                || dialogue.has("members") && dialogue.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(userId));
    }

    static Instant updatedAt(JsonObject dialogue) {
        return Instant.parse(dialogue.getAsJsonObject("updatedAtByClient").get("iso").getAsString());
    }

    /** The dialogue in the wire shape of chat.anti.apiv2.dialogues.api.DialogueDto. */
    static JsonObject dto(Backend backend, JsonObject dialogue) {
        boolean isPrivate = dialogue.has("private") && dialogue.get("private").getAsBoolean();
        boolean isPublic = dialogue.has("public") && dialogue.get("public").getAsBoolean();
        JsonObject dto = new JsonObject();
        dto.addProperty("id", Backend.id(dialogue));
        dto.addProperty("channelId", Backend.id(dialogue));
        dto.addProperty("name", Functions.string(dialogue, "guestname"));
        dto.addProperty("type", isPrivate ? "PRIVATE" : isPublic ? "PUBLIC" : "GROUP");
        dto.addProperty("badgeColor", "");
        dto.add("createdAt", Functions.date(Instant.parse(dialogue.get("createdAt").getAsString())));
        dto.add("updatedAt", dialogue.get("updatedAtByClient"));
        dto.addProperty("msgCount", dialogue.has("msgCount") ? dialogue.get("msgCount").getAsInt() : 0);
        if (dialogue.has("admins")) dto.add("admins", dialogue.get("admins"));
        dto.add("founder", member(backend, Functions.string(dialogue, "founderId")));
        dto.add("friend", member(backend, Functions.string(dialogue, "guestId")));
        if (Functions.string(dialogue, "lastmessage") != null) {
            JsonObject last = new JsonObject();
            last.addProperty("type", "TEXT");
            last.addProperty("text", Functions.string(dialogue, "lastmessage"));
            last.addProperty("senderId", Functions.string(dialogue, "lastSenderId"));
            last.add("createdAt", dialogue.get("updatedAtByClient"));
            dto.add("lastMessage", last);
        }
        return dto;
    }

    private static JsonElement member(Backend backend, String userId) {
        JsonObject user = userId == null ? null : backend.table("_User").get(userId);
        if (user == null) return null;
        JsonObject avatar = new JsonObject();
        avatar.addProperty("idx", user.has("avatar") ? user.get("avatar").getAsInt() : 0);
        avatar.addProperty("blessed", user.has("blessed") && user.get("blessed").getAsBoolean());
        avatar.add("accs", user.has("accessories") ? user.get("accessories") : new JsonArray());
        JsonObject member = new JsonObject();
        member.addProperty("id", userId);
        member.add("avatar", avatar);
        member.add("profileName", user.get("profileName"));
        return member;
    }
}
