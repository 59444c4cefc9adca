// Stand-in for the app server's store: karma and token payments, the Super Powers trial, accessories,
// gifts, message colours and priority support, computed from Backend's state. A user's karma is
// rating − antiKarma (what the app reads; spending adds to antiKarma), their tokens antiTokens.
// Receipts of the Play Store cannot be verified here, so every receipt is refused: nothing is paid
// with money.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

final class StoreFunctions {
    /**
     * The gifts SendGiftActivity offers: karma price (Utils.getGiftPrice), token price, the receiver's
     * count field, how many it adds and the karma the receiver gets (as the screen labels them).
     */
    private static final Map<String, Object[]> GIFTS = Map.of(
            "rose", new Object[]{1000, 100, "roses", 1, 500},
            "teddy", new Object[]{3000, 300, "teddies", 1, 1500},
            "heart", new Object[]{5000, 500, "hearts", 1, 2500},
            "diamond", new Object[]{10000, 1000, "diamonds", 1, 5000},
            "diamond10", new Object[]{90000, 10000, "diamonds", 10, 50000});
    /** The price of a message colour (MessageColorActivity), for Super Powers users only. */
    private static final int COLOR_PRICE = 500;

    private StoreFunctions() {
    }

    static void register(Backend backend) {
        // A Purchases object with no receipt is the karma trial of Super Powers (SuperPowersActivity).
        backend.beforeSave("Purchases", (user, fields) -> {
            Functions.signedIn(user);
            if (fields.has("receiptData")) throw new Backend.ParseError(141, "receipt verification failed");
            JsonObject trial = Functions.read("iap.json").getAsJsonObject("actionPrices").getAsJsonObject("getSP1MTrial");
            if (!trial.get("id").getAsString().equalsIgnoreCase(Functions.string(fields, "product"))) {
                throw new Backend.ParseError(141, "no such product");
            }
            pay(user, "karma", price(trial.getAsJsonObject("purchase"), "karma"));
            Instant from = vipUntil(user).isAfter(Instant.now()) ? vipUntil(user) : Instant.now();
            user.addProperty("isVIP", true);
            user.add("vipExpDate", Functions.date(from.plus(trial.get("days").getAsInt(), ChronoUnit.DAYS)));
            fields.add("user", Functions.pointer("_User", user));
            return null;
        });

        // Balances and Super Powers are the server's to change; a changed message colour costs karma
        // and needs Super Powers.
        backend.beforeSave("_User", (user, fields) -> {
            for (String kept : new String[]{"isVIP", "vipExpDate", "rating", "antiKarma", "antiTokens"}) {
                if (fields.has(kept)) throw new Backend.ParseError(119, "Permission denied to change " + kept);
            }
            if (!fields.has("color") || fields.get("color").equals(user.get("color"))) return null;
            if (!isVip(user)) throw new Backend.ParseError(141, "Super Powers required");
            pay(user, "karma", COLOR_PRICE);
            return null;
        });

        // Accesories buys the selected items it does not own in one call (skus a list), the chat a
        // sticker set (skus its one sku), in the given currency.
        backend.function("v1:iap.purchase", (user, params) -> {
            Functions.signedIn(user);
            String currency = Functions.string(params, "currency");
            JsonArray bought = new JsonArray();
            int total = 0;
            JsonElement sent = params.get("skus");
            if (sent == null || sent.isJsonNull()) throw new Backend.ParseError(141, "no skus");
            JsonArray skus = new JsonArray();
            if (sent.isJsonArray()) skus.addAll(sent.getAsJsonArray()); else skus.add(sent);
            for (JsonElement sku : skus) {
                JsonObject item = item(sku.getAsString());
                if (item == null) throw new Backend.ParseError(141, "no such product " + sku.getAsString());
                if (!owns(backend, user, sku.getAsString())) {
                    total += price(item.getAsJsonObject("purchase"), currency);
                    bought.add(sku);
                }
            }
            pay(user, currency, total);
            for (JsonElement sku : bought) {
                JsonObject purchase = new JsonObject();
                purchase.add("product", sku);
                purchase.addProperty("currency", currency);
                purchase.add("user", Functions.pointer("_User", user));
                backend.create("Purchases", purchase);
            }
            return bought;
        });

        // Accesories wears the chosen items (h…, e…, c…): each free or bought; answers the user.
        backend.function("getAccessories", (user, params) -> {
            Functions.signedIn(user);
            for (JsonElement idx : params.getAsJsonArray("accessories")) {
                JsonObject item = accessory(idx.getAsString());
                if (item == null) throw new Backend.ParseError(141, "no such accessory " + idx.getAsString());
                JsonObject iap = item.getAsJsonObject("purchase").getAsJsonObject("iap");
                if (!iap.get("free").getAsBoolean() && !owns(backend, user, iap.get("sku").getAsString())) {
                    throw new Backend.ParseError(141, "accessory not purchased " + idx.getAsString());
                }
            }
            user.add("accessories", params.get("accessories"));
            user.addProperty("updatedAt", Backend.now());
            return Functions.object("_User", user);
        });

        // SendGiftActivity: the sender pays in karma or tokens; the receiver gets the gift and its karma.
        backend.function("purchaseGift", (user, params) -> {
            Functions.signedIn(user);
            Object[] gift = GIFTS.get(String.valueOf(Functions.string(params, "artifactName")));
            JsonObject receiver = backend.table("_User").get(String.valueOf(Functions.string(params, "receiverId")));
            if (gift == null || receiver == null) throw new Backend.ParseError(141, "no such gift or receiver");
            String currency = Functions.string(params, "currency");
            pay(user, currency, (Integer) gift["karma".equals(currency) ? 0 : 1]);
            add(receiver, (String) gift[2], (Integer) gift[3]);
            add(receiver, "rating", (Integer) gift[4]);
            return new JsonPrimitive(number(receiver, (String) gift[2]));
        });

        // Receipts (AntiCoinStore's token packs, restored subscriptions) are the Play Store's to verify.
        backend.function("purchaseAntiTokens", (user, params) -> {
            throw new Backend.ParseError(141, "receipt verification failed");
        });
        backend.function("restoreSubscriptionAndroid", (user, params) -> {
            throw new Backend.ParseError(141, "receipt verification failed");
        });

        // SuperPowersActivity's priority support: the caller's support dialogue (made on the first call).
        backend.function("getSupport", (user, params) -> {
            Functions.signedIn(user);
            if (!isVip(user)) throw new Backend.ParseError(141, "Super Powers required");
            for (JsonObject dialogue : backend.objects("Dialogues")) {
                if (dialogue.has("support") && Backend.id(user).equals(Functions.string(dialogue, "founderId"))) {
                    return Functions.object("Dialogues", dialogue);
                }
            }
            JsonObject fields = new JsonObject();
            fields.add("founderId", user.get("objectId"));
            fields.add("foundername", user.get("profileName"));
            fields.addProperty("guestname", "Support");
            fields.addProperty("private", true);
            fields.addProperty("support", true);
            fields.add("updatedAtByClient", Functions.date(Instant.now()));
            return Functions.object("Dialogues", backend.create("Dialogues", fields));
        });
    }

    /** Takes the amount from the user's karma or tokens; "code30" (not enough of either) is what the app looks for. */
    private static void pay(JsonObject user, String currency, int amount) throws Backend.ParseError {
        if ("karma".equals(currency)) {
            if (karma(user) < amount) throw new Backend.ParseError(141, "code30: not enough karma");
            add(user, "antiKarma", amount);
        } else if ("tokens".equals(currency)) {
            if (number(user, "antiTokens") < amount) throw new Backend.ParseError(141, "code30: not enough tokens");
            add(user, "antiTokens", -amount);
        } else {
            throw new Backend.ParseError(141, "unknown currency " + currency);
        }
    }

    /** The user's karma, as the app counts it (KUtilsKt): rating − antiKarma. */
    static int karma(JsonObject user) {
        return number(user, "rating") - number(user, "antiKarma");
    }

    private static int price(JsonObject purchase, String currency) throws Backend.ParseError {
        JsonObject iap = purchase.getAsJsonObject("iap");
        if (iap.get("free").getAsBoolean()) return 0;
        JsonObject price = iap.getAsJsonObject("price");
        if (price == null || !price.has(currency)) throw new Backend.ParseError(141, "not sold for " + currency);
        return price.get(currency).getAsInt();
    }

    private static boolean owns(Backend backend, JsonObject user, String sku) {
        for (JsonObject purchase : Functions.purchases(backend, Backend.id(user))) {
            if (Functions.product(purchase).equalsIgnoreCase(sku)) return true;
        }
        return false;
    }

    /** The catalogue item of iap.json (avatars, accessories, stickers) sold under this sku, or null. */
    private static JsonObject item(String sku) {
        for (Map.Entry<String, JsonElement> kind : Functions.read("iap.json").entrySet()) {
            if (!kind.getValue().isJsonObject() || !kind.getValue().getAsJsonObject().has("items")) continue;
            for (JsonElement item : kind.getValue().getAsJsonObject().getAsJsonArray("items")) {
                JsonObject iap = item.getAsJsonObject().getAsJsonObject("purchase").getAsJsonObject("iap");
                if (iap.get("sku").getAsString().equalsIgnoreCase(sku)) return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject accessory(String idx) {
        for (JsonElement item : Functions.read("iap.json").getAsJsonObject("accessories").getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("idx").getAsString().equals(idx)) return item.getAsJsonObject();
        }
        return null;
    }

    private static boolean isVip(JsonObject user) {
        return user.has("isVIP") && user.get("isVIP").getAsBoolean() && vipUntil(user).isAfter(Instant.now());
    }

    private static Instant vipUntil(JsonObject user) {
        return user.has("vipExpDate") ? Instant.parse(user.getAsJsonObject("vipExpDate").get("iso").getAsString()) : Instant.EPOCH;
    }

    private static int number(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : 0;
    }

    private static void add(JsonObject object, String key, int amount) {
        object.addProperty(key, number(object, key) + amount);
        object.addProperty("updatedAt", Backend.now());
    }
}
