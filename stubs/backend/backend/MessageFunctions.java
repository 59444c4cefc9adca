// Stand-in for the app server's functions on a chat's messages and members (the chat screen's
// media, message actions and member list): each answer is computed from Backend's state and the
// request, in the shape its callers in the app read.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import javax.imageio.ImageIO;

final class MessageFunctions {
    /** How long after its last presence ping a user counts as online. */
    private static final Duration ONLINE = Duration.ofMinutes(1);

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
                if (ChatFunctions.canRead(dialogue, Backend.id(each)) && onlineIn(each, Backend.id(dialogue))) answer.add(profile(each));
            }
            return answer;
        });
        registerActions(backend);
    }

    private static void registerActions(Backend backend) {
        // The chat's context menu: report ("complain" reasons), ban & delete, delete (reason
        // "delete"). A moderator of the dialogue (its founder, an admin of it or of the app) bans
        // the author there for a day; anyone else's report is stored for review. The message is
        // removed when deleted or banned. Answers the ban (getReportResultMessage reads user,
        // endsAt, adminName), else {"blocked": false}.
        backend.function("BanUser", (user, params) -> {
            Functions.signedIn(user);
            JsonObject dialogue = ChatFunctions.dialogue(backend, Functions.string(params, "dialogueId"));
            JsonObject message = message(backend, dialogue, Functions.string(params, "messageId"));
            String authorId = Functions.string(message, "senderId");
            if (!authorId.equals(Functions.string(params, "blockedId"))) throw new Backend.ParseError(141, "not the author of this message");
            String reason = Functions.string(params, "reason");
            boolean moderator = canBan(dialogue, user);
            JsonObject answer = new JsonObject();
            answer.addProperty("blocked", false);
            if ("delete".equals(reason)) {
                if (!moderator && !authorId.equals(Backend.id(user))) throw new Backend.ParseError(119, "only the author or a moderator deletes a message");
                message.addProperty("removed", true);
                return answer;
            }
            if (authorId.equals(Backend.id(user))) throw new Backend.ParseError(141, "you can't report yourself");
            if (!moderator) {
                JsonObject report = new JsonObject();
                report.add("dialogueId", params.get("dialogueId"));
                report.add("messageId", params.get("messageId"));
                report.addProperty("violatorId", authorId);
                report.addProperty("reporterId", Backend.id(user));
                report.add("reason", params.get("reason"));
                backend.create("Complaints", report);
                return answer;
            }
            message.addProperty("removed", true);
            JsonObject ban = new JsonObject();
            ban.addProperty("blockedId", authorId);
            ban.addProperty("user", Backend.id(dialogue));
            ban.add("reason", params.get("reason"));
            ban.addProperty("adminName", ChatFunctions.name(user));
            ban.add("endsAt", Functions.date(Instant.now().plus(Duration.ofDays(1))));
            return Functions.object("Bans", backend.create("Bans", ban));
        });

        // KUtilsKt.checkCanIBan: whether the caller moderates the dialogue.
        backend.function("canIBan", (user, params) -> {
            Functions.signedIn(user);
            JsonObject answer = new JsonObject();
            answer.addProperty("canIBan", canBan(ChatFunctions.dialogue(backend, Functions.string(params, "dialogueId")), user));
            return answer;
        });

        // KUtilsKt.loveMessage: once per user and message, not one's own, and it takes karma.
        backend.function("loveMessage", (user, params) -> {
            Functions.signedIn(user);
            JsonObject dialogue = ChatFunctions.dialogue(backend, Functions.string(params, "dialogueId"));
            return new com.google.gson.JsonPrimitive(love(user, message(backend, dialogue, Functions.string(params, "messageId"))));
        });

        // ConversationViewModel.loveMessage (v2): the same rules; the caller's reaction is kept by type
        // and the answer counts them as a LoveMessageResponse.
        backend.function("v2:chat.message.love", (user, params) -> {
            Functions.signedIn(user);
            JsonObject message = backend.table("Messages").get(Functions.string(params, "messageId"));
            if (message == null) throw new Backend.ParseError(101, "Object not found.");
            int count = love(user, message);
            JsonObject types = message.has("reactions") ? message.getAsJsonObject("reactions") : new JsonObject();
            types.add(Backend.id(user), params.get("reactionType"));
            message.add("reactions", types);
            JsonArray reactions = new JsonArray();
            for (String type : new String[]{"HEART", "LIGHTNING"}) {
                long ofType = types.entrySet().stream().filter(e -> e.getValue().getAsString().equals(type)).count();
                if (ofType == 0) continue;
                JsonObject reaction = new JsonObject();
                reaction.addProperty("count", ofType);
                reaction.addProperty("type", type);
                reaction.addProperty("icon", type.equals("HEART") ? "\u2764" : "\u26A1");
                reactions.add(reaction);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("count", count);
            answer.add("reactions", reactions);
            return answer;
        });

        // KUtilsKt.fetchMessageLovers: who loved the message, as users (buildProfileList reads ParseUsers).
        backend.function("getMessageLovers", (user, params) -> {
            Functions.signedIn(user);
            JsonObject message = backend.table("Messages").get(Functions.string(params, "message"));
            if (message == null) throw new Backend.ParseError(101, "Object not found.");
            JsonArray answer = new JsonArray();
            if (message.has("lovers")) {
                for (com.google.gson.JsonElement id : message.getAsJsonArray("lovers")) {
                    JsonObject lover = backend.table("_User").get(id.getAsString());
                    if (lover != null) answer.add(Functions.object("_User", profile(lover)));
                }
            }
            return answer;
        });

        // ConversationActivityOldUI.shareMessage: a picture of a message the caller may read, stored as a
        // file (a plain card here); answers its url, which the chat shows and shares.
        backend.function("v1:message.share", (user, params) -> {
            Functions.signedIn(user);
            JsonObject message = backend.table("Messages").get(String.valueOf(Functions.string(params, "messageId")));
            if (message == null || !ChatFunctions.canRead(backend.table("Dialogues").get(Functions.string(message, "dialogue")), Backend.id(user))) {
                throw new Backend.ParseError(101, "Object not found.");
            }
            BufferedImage card = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(card, "png", png);
            } catch (IOException e) {
                throw new Backend.ParseError(1, e.getMessage());
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("url", backend.store("share-" + Backend.id(message) + ".png", png.toByteArray()));
            return answer;
        });

        // TranslateUseCase: a translation service is not part of this stand-in.
        backend.function("translateMessage", (user, params) -> {
            throw new Backend.ParseError(141, "translation service unavailable");
        });
    }

    /** The message of this id in the dialogue. */
    private static JsonObject message(Backend backend, JsonObject dialogue, String messageId) throws Backend.ParseError {
        JsonObject message = messageId == null ? null : backend.table("Messages").get(messageId);
        if (message == null || !Backend.id(dialogue).equals(Functions.string(message, "dialogue"))) throw new Backend.ParseError(101, "Object not found.");
        return message;
    }

    /** The dialogue's founder, its admins and the app's admins moderate it. */
    private static boolean canBan(JsonObject dialogue, JsonObject user) {
        String id = Backend.id(user);
        return id.equals(Functions.string(dialogue, "founderId")) || ChatFunctions.flag(user, "isAdmin")
                || dialogue.has("admins") && dialogue.getAsJsonArray("admins").contains(user.get("objectId"));
    }

    /** Whether the user's last presence ping (HereNowHelper, v1:dialogue.presence.ping) was in this dialogue, lately. */
    static boolean onlineIn(JsonObject user, String dialogueId) {
        return dialogueId.equals(Functions.string(user, "presentIn")) && user.has("lastPing")
                && Instant.parse(user.get("lastPing").getAsString()).isAfter(Instant.now().minus(ONLINE));
    }

    static JsonObject profile(JsonObject user) {
        JsonObject profile = new JsonObject();
        for (String key : Functions.PROFILE) {
            if (user.has(key) && !user.get(key).isJsonNull()) profile.add(key, user.get(key));
        }
        profile.addProperty("karma", StoreFunctions.karma(user));
        return profile;
    }

    /** The caller loves the message (not their own, once, with karma above 0); answers its lovers' count. */
    private static int love(JsonObject user, JsonObject message) throws Backend.ParseError {
        JsonArray lovers = message.has("lovers") ? message.getAsJsonArray("lovers") : new JsonArray();
        if (Backend.id(user).equals(Functions.string(message, "senderId"))) throw new Backend.ParseError(141, "you can't love your own message");
        if (lovers.contains(user.get("objectId"))) throw new Backend.ParseError(141, "You already loved this message");
        if (StoreFunctions.karma(user) <= 0) throw new Backend.ParseError(141, "not enough karma");
        lovers.add(user.get("objectId"));
        message.add("lovers", lovers);
        message.addProperty("likes", lovers.size());
        return lovers.size();
    }
}
