// Stand-in for the app server's cloud functions that the start and sign-in call: each computes its
// answer from Backend's state and the request, in the shape its callers in the app read.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class Functions {
    /** The stored profile fields getUserData hands out with the karma (Utils.parseProfile reads these). */
    static final String[] PROFILE = {"profileName", "age", "avatar", "isAdmin", "female",
            "teddies", "diamonds", "roses", "hearts", "blessed", "likesFemale", "likesMale", "isVIP",
            "accessories", "objectId", "username", "position", "priority", "activity", "minKarma", "showOnline",
            "aboutMe"};

    private Functions() {
    }

    static void register(Backend backend) {
        RecoverFunctions.register(backend);
        ChatFunctions.register(backend);
        BackgroundFunctions.register(backend);
        SettingsFunctions.register(backend);
        MessageFunctions.register(backend);
        ContactFunctions.register(backend);
        StoreFunctions.register(backend);
        MainFunctions.register(backend);
        // RegOne/NumberRegOne look for "taken" or "available" in the answer.
        backend.function("checkUsername", (user, params) -> new JsonPrimitive(
                "username " + (backend.userNamed(string(params, "username")) == null ? "available" : "taken")));

        // LoginActivity logs in with the username answered; its error text is looked for there.
        backend.function("getUsernameByPhone", (user, params) -> {
            JsonObject found = userWhere(backend, "phone", digits(string(params, "phone")), null);
            if (found == null) throw new Backend.ParseError(141, "No users found with such a phone number");
            return found.get("username");
        });

        // Any error reads as an invalid address (Utils.checkEmailWithServer).
        backend.function("validateEmail", (user, params) -> {
            String email = string(params, "email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Backend.ParseError(142, "Invalid email address");
            }
            return new JsonPrimitive(email);
        });

        // RecoverPasswordActivity tells "no such email" apart; no mail leaves this machine.
        backend.function("recoverPassword", (user, params) -> {
            String email = string(params, "email");
            if (email == null || userWhere(backend, "email", email, null) == null) {
                throw new Backend.ParseError(141, "no such email");
            }
            return new JsonPrimitive("Password recovery sent to " + email);
        });

        // Answers the saved user; UserSettings/RegFive/RegSix read "taken"/"exists" in the errors.
        backend.function("saveUserData", (user, params) -> {
            signedIn(user);
            String username = string(params, "username");
            String email = string(params, "email");
            String phone = string(params, "phone");
            JsonObject other = username == null ? null : backend.userNamed(username);
            if (other != null && other != user) throw new Backend.ParseError(202, "username taken");
            if (email != null && userWhere(backend, "email", email, user) != null) {
                throw new Backend.ParseError(203, "this email already exists");
            }
            if (phone != null && userWhere(backend, "phone", digits(phone), user) != null) {
                throw new Backend.ParseError(141, "phone taken");
            }
            for (String key : new String[]{"username", "email", "phone", "country"}) {
                if (params.has(key)) user.add(key, params.get(key));
            }
            user.addProperty("updatedAt", Backend.now());
            return object("_User", user);
        });

        backend.function("v1:user.completeRegistration", (user, params) -> {
            signedIn(user);
            if (!user.has("registeredAt")) user.add("registeredAt", date(Instant.now()));
            JsonObject answer = new JsonObject();
            answer.add("registeredAt", user.get("registeredAt"));
            return answer;
        });

        // Utils.setReferrer sends either referrerId (a user) or referrerGroupId (a group chat).
        backend.function("v1:user.setReferrer", (user, params) -> {
            signedIn(user);
            JsonObject answer = new JsonObject();
            for (String key : new String[]{"referrerId", "referrerGroupId"}) {
                if (params.has(key)) user.add(key, params.get(key));
                if (user.has(key)) answer.add(key, user.get(key));
            }
            return answer;
        });

        backend.function("v1:user.pushes.subscribeFCMToken", (user, params) -> {
            signedIn(user);
            JsonArray tokens = user.has("fcmTokens") ? user.getAsJsonArray("fcmTokens") : new JsonArray();
            if (!tokens.contains(params.get("token"))) tokens.add(params.get("token"));
            user.add("fcmTokens", tokens);
            return new JsonPrimitive(tokens.size());
        });

        // Sent at logout, when the session may be gone: the device's token leaves whichever user has it.
        backend.function("v1:user.pushes.unsubscribeFCMToken", (user, params) -> {
            int removed = 0;
            for (JsonObject each : backend.table("_User").values()) {
                if (each.has("fcmTokens") && each.getAsJsonArray("fcmTokens").remove(params.get("token"))) removed++;
            }
            return new JsonPrimitive(removed);
        });

        backend.function("getUserData", (user, params) -> {
            JsonObject found = backend.table("_User").get(string(params, "userId"));
            if (found == null) throw new Backend.ParseError(101, "Object not found.");
            return MessageFunctions.profile(found);
        });

        // Repository.fetchBanInfo: the active ban as an object (endsAt), else {"blocked": false}.
        backend.function("getBan", (user, params) -> {
            JsonObject ban = lastBan(backend, string(params, "blockedId"));
            if (ban != null && endsAt(ban).isAfter(Instant.now())) return object("Bans", ban);
            JsonObject answer = new JsonObject();
            answer.addProperty("blocked", false);
            if (ban != null) answer.add("endsAt", ban.get("endsAt"));
            return answer;
        });

        // BanActivity reads reason, karmaBack, karmaNeeded and the time left as Integers; {} when none.
        backend.function("banInfo", (user, params) -> {
            JsonObject ban = lastBan(backend, string(params, "blockedId"));
            JsonObject answer = new JsonObject();
            if (ban == null || !endsAt(ban).isAfter(Instant.now())) return answer;
            Duration left = Duration.between(Instant.now(), endsAt(ban));
            answer.add("reason", ban.has("reason") ? ban.get("reason") : new JsonPrimitive(""));
            answer.addProperty("karmaBack", ban.has("karmaBack") ? ban.get("karmaBack").getAsInt() : 0);
            answer.addProperty("karmaNeeded", ban.has("karmaNeeded") ? ban.get("karmaNeeded").getAsInt() : 0);
            answer.addProperty("days", left.toDays());
            answer.addProperty("hours", left.toHoursPart());
            answer.addProperty("minutes", left.toMinutesPart());
            answer.addProperty("seconds", left.toSecondsPart());
            return answer;
        });

        // Stores the appeal of the caller's active ban and answers the link to it, which BanActivity opens.
        backend.function("appealBan", (user, params) -> {
            signedIn(user);
            JsonObject ban = lastBan(backend, Backend.id(user));
            if (ban == null || !endsAt(ban).isAfter(Instant.now())) throw new Backend.ParseError(141, "no active ban");
            JsonObject fields = params.deepCopy();
            fields.add("user", pointer("_User", user));
            fields.add("ban", pointer("Bans", ban));
            JsonObject appeal = backend.create("BanAppeals", fields);
            return new JsonPrimitive(backend.url() + "classes/BanAppeals/" + Backend.id(appeal));
        });

        // ProfileApi (Retrofit): each option asked, with the user's state (the "options" field, off when unset).
        backend.function("v2:profile.options.check", (user, params) -> {
            signedIn(user);
            JsonObject states = user.has("options") ? user.getAsJsonObject("options") : new JsonObject();
            JsonObject answer = new JsonObject();
            for (JsonElement name : params.getAsJsonArray("options")) {
                JsonObject option = new JsonObject();
                option.add("option", name);
                option.addProperty("state", states.has(name.getAsString()) && states.get(name.getAsString()).getAsBoolean());
                option.addProperty("canChange", false);
                answer.add(name.getAsString(), option);
            }
            return answer;
        });

        // NewDesignTest keeps the design the user chose.
        backend.function("v2:profile.me.contentSettings", (user, params) -> {
            signedIn(user);
            user.add("design", params.get("design"));
            return user.get("design");
        });

        // The catalogue of iap.json, each item marked purchased when the caller bought its sku, and
        // limited items counted over all buyers.
        backend.function("v1:iap.all", (user, params) -> {
            signedIn(user);
            JsonObject catalogue = read("iap.json");
            Set<String> mine = new HashSet<>();
            for (JsonObject purchase : purchases(backend, Backend.id(user))) mine.add(product(purchase));
            markPurchases(catalogue, mine, backend);
            return catalogue;
        });

        // MainSliderActivity stores the order ids of the caller's purchases.
        backend.function("getMyPurchases", (user, params) -> {
            signedIn(user);
            JsonArray answer = new JsonArray();
            for (JsonObject purchase : purchases(backend, Backend.id(user))) {
                JsonObject item = new JsonObject();
                item.add("orderId", purchase.has("orderId") ? purchase.get("orderId") : purchase.get("objectId"));
                item.addProperty("product", product(purchase));
                item.add("createdAt", purchase.get("createdAt"));
                answer.add(item);
            }
            return answer;
        });
    }

    static void signedIn(JsonObject user) throws Backend.ParseError {
        if (user == null) throw new Backend.ParseError(209, "Invalid session token");
    }

    static String string(JsonObject params, String key) {
        return params.has(key) && !params.get(key).isJsonNull() ? params.get(key).getAsString() : null;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /**
     * A user other than {@code except} whose field holds this value (emails in any case, phones by
     * their digits), or null.
     */
    static JsonObject userWhere(Backend backend, String field, String value, Object except) {
        Predicate<String> same = field.equals("phone") ? held -> !value.isEmpty() && digits(held).equals(value)
                : held -> held.equalsIgnoreCase(value);
        for (JsonObject user : backend.table("_User").values()) {
            if (user != except && user.has(field) && same.test(user.get(field).getAsString())) return user;
        }
        return null;
    }

    /** The latest ban of the user (Bans objects: blockedId, endsAt, reason, karmaBack, karmaNeeded). */
    static JsonObject lastBan(Backend backend, String userId) {
        JsonObject last = null;
        for (JsonObject ban : backend.table("Bans").values()) {
            if (ban.has("blockedId") && ban.get("blockedId").getAsString().equals(userId)
                    && (last == null || endsAt(ban).isAfter(endsAt(last)))) {
                last = ban;
            }
        }
        return last;
    }

    static Instant endsAt(JsonObject ban) {
        return Instant.parse(ban.getAsJsonObject("endsAt").get("iso").getAsString());
    }

    /** The Purchases objects of the user (their "user" pointer). */
    static Iterable<JsonObject> purchases(Backend backend, String userId) {
        return () -> backend.table("Purchases").values().stream()
                .filter(p -> p.has("user") && p.getAsJsonObject("user").get("objectId").getAsString().equals(userId))
                .iterator();
    }

    static String product(JsonObject purchase) {
        return purchase.has("product") ? purchase.get("product").getAsString().toUpperCase() : "";
    }

    /** Sets purchase.purchased (and constraints.currentTotal where maxTotal is set) throughout. */
    private static void markPurchases(JsonElement element, Set<String> mine, Backend backend) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) markPurchases(item, mine, backend);
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        if (object.has("iap") && object.getAsJsonObject("iap").has("sku")) {
            String sku = object.getAsJsonObject("iap").get("sku").getAsString().toUpperCase();
            object.addProperty("purchased", mine.contains(sku));
            JsonObject constraints = object.getAsJsonObject("constraints");
            if (constraints != null && constraints.has("maxTotal")) {
                constraints.addProperty("currentTotal",
                        backend.table("Purchases").values().stream().filter(p -> product(p).equals(sku)).count());
            }
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) markPurchases(entry.getValue(), mine, backend);
    }

    static JsonObject read(String name) {
        try {
            return JsonParser.parseString(Files.readString(Path.of("stubs", "backend", name))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stored object as a function result: the client decodes it to a ParseObject (ParseUser for _User). */
    static JsonObject object(String className, JsonObject stored) {
        JsonObject answer = stored.deepCopy();
        answer.addProperty("__type", "Object");
        answer.addProperty("className", className);
        return answer;
    }

    static JsonObject pointer(String className, JsonObject stored) {
        JsonObject answer = new JsonObject();
        answer.addProperty("__type", "Pointer");
        answer.addProperty("className", className);
        answer.add("objectId", stored.get("objectId"));
        return answer;
    }

    static JsonObject date(Instant instant) {
        JsonObject answer = new JsonObject();
        answer.addProperty("__type", "Date");
        answer.addProperty("iso", Backend.iso(instant));
        return answer;
    }
}
