// Stand-in for the app server's contact functions: mates, blocks and reports of users, computed
// from Backend's state.
// A mate request is a stored "Mates" object {from, to, state} (user ids; state "requested" until
// the one asked accepts ("paired") or rejects ("rejected")). A block is the blocked id in the
// blocker's "blocked" list and the blocker's id in the blocked user's "blockedBy" list.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class ContactFunctions {
    private ContactFunctions() {
    }

    static void register(Backend backend) {
        // MatesInteractor.fetchMates: MateResponse's lists, as seen by the caller. Awaiting are the
        // requests the caller is asked to answer, requested the ones the caller sent.
        backend.function("v2:contact.mate.list", (user, params) -> {
            Functions.signedIn(user);
            String me = Backend.id(user);
            JsonArray mates = new JsonArray();
            JsonArray awaiting = new JsonArray();
            JsonArray requested = new JsonArray();
            for (JsonObject mate : backend.objects("Mates")) {
                String from = Functions.string(mate, "from");
                String to = Functions.string(mate, "to");
                String state = Functions.string(mate, "state");
                if (!me.equals(from) && !me.equals(to)) continue;
                JsonElement other = basic(backend, me.equals(from) ? to : from);
                if (other == null) continue;
                if ("paired".equals(state)) mates.add(other);
                else if ("requested".equals(state)) (me.equals(to) ? awaiting : requested).add(other);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("total", mates.size() + awaiting.size() + requested.size());
            answer.add("mates", mates);
            answer.add("awaiting", awaiting);
            answer.add("requested", requested);
            return answer;
        });

        backend.function("v2:contact.mate.accept", (user, params) -> answer(backend, user, params, "paired"));
        backend.function("v2:contact.mate.reject", (user, params) -> answer(backend, user, params, "rejected"));

        // MatesHelper.checkMutual: only "paired" counts.
        backend.function("v2:contact.mate.isPaired", (user, params) -> {
            Functions.signedIn(user);
            JsonObject mate = between(backend, Backend.id(user), Functions.string(params, "userId"));
            return new JsonPrimitive(mate == null ? "none" : Functions.string(mate, "state"));
        });

        backend.function("BlockPrivate", (user, params) -> {
            JsonObject blocked = target(backend, user, params);
            add(user, "blocked", Backend.id(blocked));
            add(blocked, "blockedBy", Backend.id(user));
            return new JsonPrimitive(true);
        });

        backend.function("UnblockPrivate", (user, params) -> {
            JsonObject blocked = target(backend, user, params);
            remove(user, "blocked", Backend.id(blocked));
            remove(blocked, "blockedBy", Backend.id(user));
            return new JsonPrimitive(true);
        });

        // Utils.sendComplaintRequest: a report of a user (from a member list: no message) is stored for review.
        backend.function("sendComplaint", (user, params) -> {
            Functions.signedIn(user);
            String violator = Functions.string(params, "violatorId");
            if (violator == null || !backend.table("_User").containsKey(violator)) throw new Backend.ParseError(101, "Object not found.");
            if (violator.equals(Backend.id(user))) throw new Backend.ParseError(141, "you can't report yourself");
            JsonObject report = new JsonObject();
            for (String key : new String[]{"dialogueId", "messageId", "violatorId", "reason"}) {
                if (params.has(key)) report.add(key, params.get(key));
            }
            report.addProperty("reporterId", Backend.id(user));
            return new JsonPrimitive(Backend.id(backend.create("Complaints", report)));
        });

        // BlockedUsersActivity reads userId, profilename and avatar (an Integer) of each.
        backend.function("getBlockedUsers", (user, params) -> {
            Functions.signedIn(user);
            JsonArray answer = new JsonArray();
            if (!user.has("blocked")) return answer;
            for (JsonElement id : user.getAsJsonArray("blocked")) {
                JsonObject blocked = backend.table("_User").get(id.getAsString());
                if (blocked == null) continue;
                JsonObject item = new JsonObject();
                item.add("userId", id);
                item.addProperty("profilename", name(blocked));
                item.addProperty("avatar", number(blocked, "avatar"));
                answer.add(item);
            }
            return answer;
        });
    }

    /** The caller answers the request of params.userId; MatesInteractor reads the result as a Boolean. */
    private static JsonElement answer(Backend backend, JsonObject user, JsonObject params, String state) throws Backend.ParseError {
        Functions.signedIn(user);
        JsonObject mate = between(backend, Backend.id(user), Functions.string(params, "userId"));
        if (mate == null || !"requested".equals(Functions.string(mate, "state"))
                || !Backend.id(user).equals(Functions.string(mate, "to"))) {
            throw new Backend.ParseError(141, "no request to answer");
        }
        mate.addProperty("state", state);
        return new JsonPrimitive(true);
    }

    private static JsonObject between(Backend backend, String me, String other) {
        for (JsonObject mate : backend.objects("Mates")) {
            String from = Functions.string(mate, "from");
            String to = Functions.string(mate, "to");
            if (me.equals(from) && other != null && other.equals(to) || me.equals(to) && other != null && other.equals(from)) {
                return mate;
            }
        }
        return null;
    }

    /** The user in the shape of chat.anti.helpers.mates.ProfileBasic, or null when unknown. */
    private static JsonElement basic(Backend backend, String userId) {
        JsonObject user = userId == null ? null : backend.table("_User").get(userId);
        if (user == null) return null;
        JsonObject avatar = new JsonObject();
        avatar.addProperty("idx", number(user, "avatar"));
        avatar.addProperty("blessed", user.has("blessed") && user.get("blessed").getAsBoolean());
        avatar.add("accs", user.has("accessories") ? user.get("accessories") : new JsonArray());
        JsonObject basic = new JsonObject();
        basic.addProperty("id", userId);
        basic.addProperty("profileName", name(user));
        basic.addProperty("karma", StoreFunctions.karma(user));
        basic.addProperty("gender", user.has("female") && user.get("female").getAsBoolean() ? "FEMALE" : "MALE");
        basic.addProperty("age", number(user, "age"));
        basic.add("avatar", avatar);
        basic.addProperty("isAdmin", user.has("isAdmin") && user.get("isAdmin").getAsBoolean());
        return basic;
    }

    /** The user named by params.blockedId; a missing id or user is an error. */
    private static JsonObject target(Backend backend, JsonObject user, JsonObject params) throws Backend.ParseError {
        Functions.signedIn(user);
        String id = Functions.string(params, "blockedId");
        JsonObject target = id == null ? null : backend.table("_User").get(id);
        if (target == null) throw new Backend.ParseError(101, "Object not found.");
        return target;
    }

    private static String name(JsonObject user) {
        return user.has("profileName") ? user.get("profileName").getAsString() : user.get("username").getAsString();
    }

    private static int number(JsonObject user, String key) {
        return user.has(key) && !user.get(key).isJsonNull() ? user.get(key).getAsInt() : 0;
    }

    private static void add(JsonObject user, String key, String id) {
        JsonArray list = user.has(key) ? user.getAsJsonArray(key) : new JsonArray();
        if (!list.contains(new JsonPrimitive(id))) list.add(id);
        user.add(key, list);
    }

    private static void remove(JsonObject user, String key, String id) {
        if (user.has(key)) user.getAsJsonArray(key).remove(new JsonPrimitive(id));
    }
}
