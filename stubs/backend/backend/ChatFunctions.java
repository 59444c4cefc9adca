// Stand-in for the app server's chat functions. A dialogue is a stored "Dialogues" object with the
// fields the app reads from one (DBHelper.saveDialogues): founderId, foundername, guestId, guestname
// (a group's name), private, public, lastmessage, lastSenderId, msgCount, updatedAtByClient (a Date),
// subType (a DialogueSubType name),
// and for groups members (the ids of who joined) and admins. A message is a stored "Messages" object
// (receiver, message, dialogue, senderId, sendersName, avatar, blessed, accessories, photo, removed).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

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

        // A message saved by the app (the Messages object): its sender is the caller, in a dialogue
        // the caller may write in; once stored it is the dialogue's last message and reaches the bus.
        backend.beforeSave("Messages", (user, fields) -> {
            checkMessage(backend, user, fields);
            return null;
        });
        backend.afterSave("Messages", (user, message) -> {
            stored(backend, message);
            return null;
        });

        // FetchHistoryFromV2UseCase: the dialogue's messages (after "since" when given) and the ids of
        // removed ones, in the shape V2HistoryParser reads.
        backend.function("v2:chat.message.history", (user, params) -> {
            Functions.signedIn(user);
            JsonObject answer = new JsonObject();
            JsonArray messages = new JsonArray();
            for (JsonObject message : history(backend, user, params, "since")) messages.add(historyItem(backend, message));
            answer.add("messages", messages);
            answer.add("removes", removes(backend, Functions.string(params, "dialogueId")));
            return answer;
        });

        // fetchHistoryLegacy: the same as Messages objects ("laterThan"), with the removed ids as "deletes".
        backend.function("getMessagesAndRemoves", (user, params) -> {
            Functions.signedIn(user);
            JsonObject answer = new JsonObject();
            JsonArray messages = new JsonArray();
            for (JsonObject message : history(backend, user, params, "laterThan")) messages.add(Functions.object("Messages", message));
            answer.add("messages", messages);
            answer.add("deletes", removes(backend, Functions.string(params, "dialogueId")));
            return answer;
        });

        // Utils.fetchPhotos: the Messages objects with these ids that the caller may read.
        backend.function("getPhotos", (user, params) -> {
            Functions.signedIn(user);
            JsonArray answer = new JsonArray();
            for (JsonElement id : params.getAsJsonArray("ids")) {
                JsonObject message = backend.table("Messages").get(id.getAsString());
                if (message != null && canRead(backend.table("Dialogues").get(Functions.string(message, "dialogue")), Backend.id(user))) {
                    answer.add(Functions.object("Messages", message));
                }
            }
            return answer;
        });

        // Repository.getConversationObject: the private dialogue of the caller and friendId, made when none.
        backend.function("createPrivateChat", (user, params) ->
                Functions.object("Dialogues", privateDialogue(backend, user, other(backend, Functions.string(params, "friendId")))));

        // Repository.acceptChat: the guest accepts the private chat the founder started.
        backend.function("v2:chat.acceptPrivate", (user, params) -> {
            JsonObject dialogue = myPrivate(backend, user, Functions.string(params, "dialogueId"));
            if (!Backend.id(user).equals(Functions.string(dialogue, "guestId"))) throw new Backend.ParseError(119, "only the guest accepts");
            dialogue.addProperty("subType", "PRIVATE_ACCEPTED");
            dialogue.add("updatedAtByClient", Functions.date(Instant.now()));
            JsonObject answer = new JsonObject();
            answer.add("subType", dialogue.get("subType"));
            return answer;
        });

        // Repository.fetchDialogue (joining from the chat screen): the caller becomes a member of the group; not while banned.
        backend.function("joinGroupChat", (user, params) -> {
            notInPrison(backend, user);
            JsonObject dialogue = dialogue(backend, Functions.string(params, "dialogueId"));
            if (flag(dialogue, "private")) throw new Backend.ParseError(119, "a private chat is not joined");
            JsonArray members = dialogue.has("members") ? dialogue.getAsJsonArray("members") : new JsonArray();
            if (!isIn(dialogue, Backend.id(user))) members.add(Backend.id(user));
            dialogue.add("members", members);
            return new JsonPrimitive(members.size());
        });

        // Utils.startRandomChat: a private chat with someone who takes random chats (getRandoms not
        // off), picked at random among those the caller has no chat with among myLastChats.
        backend.function("startRandomChat", (user, params) -> {
            Functions.signedIn(user);
            List<String> recent = new ArrayList<>();
            if (params.has("myLastChats")) {
                for (JsonElement id : params.getAsJsonArray("myLastChats")) {
                    JsonObject chat = backend.table("Dialogues").get(id.getAsString());
                    if (chat != null) {
                        recent.add(Functions.string(chat, "founderId"));
                        recent.add(Functions.string(chat, "guestId"));
                    }
                }
            }
            List<JsonObject> candidates = new ArrayList<>();
            for (JsonObject other : backend.objects("_User")) {
                if (other != user && !recent.contains(Backend.id(other))
                        && !(other.has("getRandoms") && !other.get("getRandoms").getAsBoolean())) {
                    candidates.add(other);
                }
            }
            if (candidates.isEmpty()) throw new Backend.ParseError(141, "Nobody is free for a random chat now, try again later");
            JsonObject other = candidates.get(new java.util.Random().nextInt(candidates.size()));
            JsonObject dialogue = privateDialogue(backend, user, other);
            dialogue.addProperty("acceptRandoms", !other.has("acceptRandoms") || other.get("acceptRandoms").getAsBoolean());
            return Functions.object("Dialogues", dialogue);
        });

        // Chat rating (ConversationViewModel): a round of a dialogue is rated once by each of its readers.
        backend.function("v1:dialogue.rating.available", (user, params) -> new JsonPrimitive(rating(backend, user, params) == null));
        backend.function("v1:dialogue.rating.register", (user, params) -> {
            if (rating(backend, user, params) != null) throw new Backend.ParseError(141, "this round is rated already");
            JsonObject fields = new JsonObject();
            fields.add("dialogueId", params.get("dialogueId"));
            fields.add("round", params.get("round"));
            fields.add("rating", params.get("rating"));
            fields.addProperty("userId", Backend.id(user));
            return backend.create("DialogueRatings", fields).get("objectId");
        });

        // CreateGroupActivity: a group founded by the caller, its first member and admin; not while banned.
        backend.function("createGroupChat", (user, params) -> {
            notInPrison(backend, user);
            JsonObject fields = new JsonObject();
            fields.addProperty("founderId", Backend.id(user));
            fields.addProperty("foundername", name(user));
            fields.add("guestname", params.get("name"));
            fields.addProperty("private", false);
            fields.addProperty("public", flag(params, "public"));
            fields.addProperty("secret", flag(params, "secret"));
            fields.addProperty("subType", "GROUP_OPEN");
            fields.addProperty("msgCount", 0);
            JsonArray members = new JsonArray();
            members.add(Backend.id(user));
            fields.add("members", members);
            fields.add("admins", members.deepCopy());
            fields.add("updatedAtByClient", Functions.date(Instant.now()));
            return Functions.object("Dialogues", backend.create("Dialogues", fields));
        });

        // sendFirstMessage: the first message of a new private chat, to otherObject (a user id); answers
        // the stored message, whose "dialogue" and "receiver" the app adopts.
        backend.function("sendMessage", (user, params) -> {
            Functions.signedIn(user);
            JsonObject dialogue = privateDialogue(backend, user, other(backend, Functions.string(params, "otherObject")));
            JsonObject fields = new JsonObject();
            fields.addProperty("dialogue", Backend.id(dialogue));
            fields.addProperty("receiver", Functions.string(params, "otherObject"));
            fields.add("message", params.get("message"));
            return Functions.object("Messages", saveMessage(backend, user, fields));
        });

        // DialogueRepositoryImpl.getPrivateDialogue: the private chat with userId as a DialogueDto,
        // made first when createIfNotExists is set.
        backend.function("v2:chat.getPrivate", (user, params) -> {
            Functions.signedIn(user);
            JsonObject other = other(backend, Functions.string(params, "userId"));
            JsonObject existing = existingPrivate(backend, user, other);
            if (existing != null) return dto(backend, existing);
            if (!flag(params, "createIfNotExists")) throw new Backend.ParseError(101, "Object not found.");
            return dto(backend, privateDialogue(backend, user, other));
        });

        // DialogueRepositoryImpl.sendTextMessage: a super message costs the actionPrices.sendSuperText
        // tokens of iap.json; answers the stored message as a SendMessageResponse.
        backend.function("v2:chat.message.sendText", (user, params) -> {
            Functions.signedIn(user);
            boolean superMessage = flag(params, "superMessage");
            if (superMessage) {
                int price = Functions.read("iap.json").getAsJsonObject("actionPrices").getAsJsonObject("sendSuperText").get("tokens").getAsInt();
                int tokens = user.has("antiTokens") ? user.get("antiTokens").getAsInt() : 0;
                if (tokens < price) throw new Backend.ParseError(141, "not enough tokens");
                user.addProperty("antiTokens", tokens - price);
            }
            JsonObject fields = new JsonObject();
            fields.add("dialogue", params.get("dialogueId"));
            fields.add("message", params.get("text"));
            fields.addProperty("superMessage", superMessage);
            JsonObject message = saveMessage(backend, user, fields);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", Backend.id(message));
            answer.addProperty("dialogueId", Functions.string(message, "dialogue"));
            answer.addProperty("type", "TEXT");
            answer.add("text", message.get("message"));
            answer.add("createdAt", Functions.date(Instant.parse(message.get("createdAt").getAsString())));
            answer.add("sender", member(backend, Backend.id(user)));
            answer.addProperty("s", superMessage);
            return answer;
        });
    }

    /** A signed-in caller whose ban (a Bans object naming them) has ended, or the error the app shows. */
    private static void notInPrison(Backend backend, JsonObject user) throws Backend.ParseError {
        Functions.signedIn(user);
        JsonObject ban = Functions.lastBan(backend, Backend.id(user));
        if (ban != null && Functions.endsAt(ban).isAfter(Instant.now())) throw new Backend.ParseError(141, "You are in prison");
    }

    /** A private dialogue of the caller, or the error the app shows. */
    private static JsonObject myPrivate(Backend backend, JsonObject user, String dialogueId) throws Backend.ParseError {
        Functions.signedIn(user);
        JsonObject dialogue = dialogue(backend, dialogueId);
        if (!flag(dialogue, "private") || !isIn(dialogue, Backend.id(user))) throw new Backend.ParseError(119, "not your private chat");
        return dialogue;
    }

    /** The caller's rating of the round of the dialogue in params, or null when not rated yet. */
    private static JsonObject rating(Backend backend, JsonObject user, JsonObject params) throws Backend.ParseError {
        Functions.signedIn(user);
        String dialogueId = Functions.string(params, "dialogueId");
        if (!canRead(dialogue(backend, dialogueId), Backend.id(user))) throw new Backend.ParseError(119, "not a member of this chat");
        for (JsonObject rating : backend.objects("DialogueRatings")) {
            if (dialogueId.equals(Functions.string(rating, "dialogueId")) && Backend.id(user).equals(Functions.string(rating, "userId"))
                    && rating.get("round").getAsInt() == params.get("round").getAsInt()) {
                return rating;
            }
        }
        return null;
    }

    /** The sender of a new message is the caller, in a dialogue the caller may write in. */
    private static void checkMessage(Backend backend, JsonObject user, JsonObject fields) throws Backend.ParseError {
        Functions.signedIn(user);
        JsonObject dialogue = dialogue(backend, Functions.string(fields, "dialogue"));
        if (!canWrite(dialogue, Backend.id(user))) throw new Backend.ParseError(119, "not a member of this chat");
        fields.addProperty("senderId", Backend.id(user));
        fields.addProperty("sendersName", name(user));
        fields.addProperty("avatar", user.has("avatar") ? user.get("avatar").getAsInt() : 0);
        fields.addProperty("blessed", user.has("blessed") && user.get("blessed").getAsBoolean());
        if (user.has("accessories")) fields.add("accessories", user.get("accessories"));
    }

    /** Stores a message as the app's save of a Messages object does, checks and aftermath included. */
    static JsonObject saveMessage(Backend backend, JsonObject user, JsonObject fields) throws Backend.ParseError {
        fields.addProperty("antiFlood", true);
        checkMessage(backend, user, fields);
        JsonObject message = backend.create("Messages", fields);
        stored(backend, message);
        return message;
    }

    /** A stored message becomes its dialogue's last one and is pushed to the dialogue's bus channel (a private one's: to the receiver's). */
    private static void stored(Backend backend, JsonObject message) {
        JsonObject dialogue = backend.table("Dialogues").get(Functions.string(message, "dialogue"));
        dialogue.add("lastmessage", message.get("message"));
        dialogue.add("lastSenderId", message.get("senderId"));
        dialogue.addProperty("msgCount", (dialogue.has("msgCount") ? dialogue.get("msgCount").getAsLong() : 0) + 1);
        dialogue.add("updatedAtByClient", Functions.date(Instant.parse(message.get("createdAt").getAsString())));
        JsonObject bus = message.deepCopy();
        bus.remove("createdAt");
        bus.remove("updatedAt");
        bus.addProperty("createdAt", Instant.parse(message.get("createdAt").getAsString()).toEpochMilli());
        if (message.has("photo")) bus.add("mediaUrl", message.getAsJsonObject("photo").get("url"));
        backend.storeMessage(Backend.id(dialogue), bus);
        // The app follows a private chat on its user's own channel (pvtChannelId), not the chat's.
        if (!flag(dialogue, "private")) return;
        for (String member : new String[] {Functions.string(dialogue, "founderId"), Functions.string(dialogue, "guestId")}) {
            JsonObject other = member == null || member.equals(Functions.string(message, "senderId")) ? null : backend.table("_User").get(member);
            if (other != null && other.has("pvtChannelId")) backend.storeMessage(other.get("pvtChannelId").getAsString(), bus);
        }
    }

    /** The dialogue's messages the caller may read, oldest first, after the date under sinceKey if given. */
    private static List<JsonObject> history(Backend backend, JsonObject user, JsonObject params, String sinceKey) throws Backend.ParseError {
        String dialogueId = Functions.string(params, "dialogueId");
        if (!canRead(dialogue(backend, dialogueId), Backend.id(user))) throw new Backend.ParseError(119, "not a member of this chat");
        Instant since = params.has(sinceKey) ? Instant.parse(params.getAsJsonObject(sinceKey).get("iso").getAsString()) : Instant.EPOCH;
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject message : backend.objects("Messages")) {
            if (dialogueId.equals(Functions.string(message, "dialogue")) && !message.has("removed")
                    && Instant.parse(message.get("createdAt").getAsString()).isAfter(since)) {
                answer.add(message);
            }
        }
        return answer;
    }

    private static JsonArray removes(Backend backend, String dialogueId) {
        JsonArray answer = new JsonArray();
        for (JsonObject message : backend.objects("Messages")) {
            if (dialogueId.equals(Functions.string(message, "dialogue")) && message.has("removed")) answer.add(message.get("objectId"));
        }
        return answer;
    }

    /** A message as chat.anti.helpers.HistoryMessage. */
    private static JsonObject historyItem(Backend backend, JsonObject message) {
        String text = Functions.string(message, "message");
        JsonObject item = new JsonObject();
        item.add("id", message.get("objectId"));
        item.addProperty("text", text);
        item.addProperty("type", message.has("photo") && "[video]".equals(text) ? "VIDEO" : message.has("photo") ? "PHOTO" : "TEXT");
        item.add("createdAt", Functions.date(Instant.parse(message.get("createdAt").getAsString())));
        item.addProperty("likesCount", message.has("likes") ? message.get("likes").getAsInt() : 0);
        item.add("dialogueId", message.get("dialogue"));
        item.addProperty("s", false);
        if (message.has("color")) item.add("color", message.get("color"));
        if (message.has("photo")) {
            JsonObject media = new JsonObject();
            media.add("url", message.getAsJsonObject("photo").get("url"));
            media.add("thumbUrl", message.getAsJsonObject("photo").get("url"));
            item.add("media", media);
        }
        item.add("sender", member(backend, Functions.string(message, "senderId")));
        return item;
    }

    static JsonObject dialogue(Backend backend, String dialogueId) throws Backend.ParseError {
        JsonObject dialogue = dialogueId == null ? null : backend.table("Dialogues").get(dialogueId);
        if (dialogue == null) throw new Backend.ParseError(101, "Object not found.");
        return dialogue;
    }

    /** A private chat is read by its two people, a group by anyone (who may then join it). */
    static boolean canRead(JsonObject dialogue, String userId) {
        return dialogue != null && (isIn(dialogue, userId) || !flag(dialogue, "private"));
    }

    /** Private chats and groups are written in by who is in them, public chats by anyone. */
    static boolean canWrite(JsonObject dialogue, String userId) {
        return dialogue != null && (isIn(dialogue, userId) || flag(dialogue, "public"));
    }

    static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    static String name(JsonObject user) {
        String name = Functions.string(user, "profileName");
        return name != null ? name : Functions.string(user, "username");
    }

    private static JsonObject other(Backend backend, String userId) throws Backend.ParseError {
        JsonObject other = userId == null ? null : backend.table("_User").get(userId);
        if (other == null) throw new Backend.ParseError(101, "Object not found.");
        return other;
    }

    /** The private dialogue between the two users (either founded it), or null. */
    private static JsonObject existingPrivate(Backend backend, JsonObject user, JsonObject other) {
        for (JsonObject dialogue : backend.objects("Dialogues")) {
            if (flag(dialogue, "private") && isIn(dialogue, Backend.id(user)) && isIn(dialogue, Backend.id(other))) return dialogue;
        }
        return null;
    }

    /** The private dialogue between the two users (either founded it), made with the caller as founder when none. */
    static JsonObject privateDialogue(Backend backend, JsonObject user, JsonObject other) throws Backend.ParseError {
        Functions.signedIn(user);
        JsonObject existing = existingPrivate(backend, user, other);
        if (existing != null) return existing;
        JsonObject fields = new JsonObject();
        fields.addProperty("founderId", Backend.id(user));
        fields.addProperty("foundername", name(user));
        fields.addProperty("guestId", Backend.id(other));
        fields.addProperty("guestname", name(other));
        fields.addProperty("private", true);
        fields.addProperty("public", false);
        fields.addProperty("msgCount", 0);
        fields.addProperty("subType", "PRIVATE_AWAITING_ACCEPT");
        fields.add("updatedAtByClient", Functions.date(Instant.now()));
        return backend.create("Dialogues", fields);
    }

    static boolean isIn(JsonObject dialogue, String userId) {
        return userId.equals(Functions.string(dialogue, "founderId")) || userId.equals(Functions.string(dialogue, "guestId"))
                || dialogue.has("members") && dialogue.getAsJsonArray("members").contains(new JsonPrimitive(userId));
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
        if (dialogue.has("subType")) dto.add("subType", dialogue.get("subType"));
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
