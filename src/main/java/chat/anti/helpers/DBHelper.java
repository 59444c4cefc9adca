/*
 * Keeps the app's local SQLite cache of chats, messages, profiles, block lists, favourites,
 * purchases and receipts, and turns rows back into the app's SDialogue, Message, SProfile,
 * Contact, PriceObject, Gift and PurchLog objects. One instance, built through getInstance with
 * the application context, is shared app-wide. Every method stores its handle in the single
 * database field, including those that run on a new Thread. Several write paths delete the
 * matching row and then insert a fresh one, so each key keeps one row. Batch writers wrap their
 * loops in a transaction, while readers walk a cursor from before the first row and copy each
 * column into an object. onCreate and onUpgrade both go through createTables, and onUpgrade drops
 * only the dialogues table first.
 */
package chat.anti.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import chat.anti.asynctasks.AsyncDBSizeManager;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Contact;
import chat.anti.objects.DialogueJoinFlag;
import chat.anti.objects.DialogueSubType;
import chat.anti.objects.DialogueSubTypeKt;
import chat.anti.objects.Gift;
import chat.anti.objects.JoinFlagList;
import chat.anti.objects.LastBanInfo;
import chat.anti.objects.Message;
import chat.anti.objects.NotificationObject;
import chat.anti.objects.PriceObject;
import chat.anti.objects.PurchLog;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;

import com.antiland.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint Range check, which flags cursor getters fed straight from getColumnIndex
 * because that call can return -1. Every reader below passes the index straight in, so a column
 * missing from the query result surfaces only at run time.
 */
@SuppressLint("Range")
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Lazily builds the one shared instance; the synchronized modifier keeps two threads from each
     * creating one on the first call. Only the application context is kept, so the singleton never
     * holds on to an Activity passed by a caller.
     */
    public static synchronized DBHelper getInstance(Context context) {

        // Later calls return the same object whatever context they pass; only the first call's
        // context is used.
        if (sInstance == null) {
            sInstance = new DBHelper(
                    context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Writes the current time as the prefs timestamp only when the stored one is more than a day
     * old, so calls within 24 hours of the last write leave it unchanged. The activity argument
     * plays no part in the result.
     */
    public void refreshPrefsTimestamp(Activity activity) {
        PrefsRepository pref = PrefsRepository.getInstance();
        long lastSaved = pref.getPrefsTimestamp();
        Date now = new Date();
        long nowTime = now.getTime();
        // 86,400,000 ms is 24 hours. Example: lastSaved 1,000 and nowTime 86,401,001 gives a gap
        // of 86,400,001, so the timestamp is rewritten; a gap of exactly 86,400,000 is not.
        if (nowTime - lastSaved > 86400000L) {
            pref.setPrefsTimestamp(nowTime);
        }
    }

    /**
     * Replaces every Latin 'a' and 'c' with the Cyrillic letters U+0430 and U+0441, which look the
     * same. saveReceiptAsync applies it to Base64 text before storing a receipt.
     */
    private String swapLatinForCyrillic(String input) {
        String result = input.replace("a", "\u0430");
        result = result.replace("c", "\u0441");
        return result;
    }

    /**
     * Inverse of swapLatinForCyrillic. The round trip is exact on Base64 output, because that
     * alphabet is pure ASCII and never holds the Cyrillic letters beforehand.
     */
    private String swapCyrillicForLatin(String input) {
        String result = input.replace("\u0430", "a");
        result = result.replace("\u0441", "c");
        return result;
    }

    /**
     * Records the dialogue as blocked for this user and then deletes every cached message of that
     * dialogue, whichever user it was cached for.
     */
    public void blockDialogue(String dialogueId, String userId) {
        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("dialogueId", dialogueId);
        values.put("userId", userId);

        database.insert("blocked_dialogues", null, values);

        // The messages table keys dialogues by its dialogue column, not by dialogueId.
        database.delete("messages",
                "dialogue = ?",
                new String[]{dialogueId});
    }

    /**
     * Stores a push notification unless the same dialogue already has one with an equal title and
     * message. Duplicates are found by reading the dialogue's stored notifications through
     * getNotifications.
     */
    public void saveNotification(NotificationObject notif) {

        List<NotificationObject> ids = getNotifications(notif.getDialogueId());

        // true means no duplicate has been found yet and the row will be inserted. A match flips
        // it to false.
        boolean hasId = true;
        try {
            for (NotificationObject obj : ids) {
                if (obj.getTitle().equals(notif.getTitle()) &&
                        obj.getMessage().equals(notif.getMessage()) &&
                        obj.getDialogueId().equals(notif.getDialogueId())) {
                    hasId = false;
                }
            }
        } catch (Exception e) {
            // If a comparison throws, for example on a stored null title, the scan stops and hasId
            // keeps its value from before the throw. When no match was seen yet, the notification
            // is still inserted.
            e.printStackTrace();
        }

        // Every column the notification carries is written, including its own id and date, so
        // getNotifications can rebuild it and sort by date.
        if (hasId) {
            database = this.getWritableDatabase();

            ContentValues notificationValues = new ContentValues();
            notificationValues.put("title", notif.getTitle());
            notificationValues.put("message", notif.getMessage());
            notificationValues.put("dialogueId", notif.getDialogueId());
            notificationValues.put("id", notif.getId());
            notificationValues.put("date", notif.getDate());

            database.insert("notifications", null, notificationValues);

            KUtilsKt.logWithTag("persisting push notification: " + notif.getMessage(), "push_logging");

        }
    }


    /**
     * Returns the dialogueIds blocked under userId, in cursor order, or an empty list when none
     * are stored.
     */
    public List getBlockedDialogueIds(String userId) {
        List<String> ids = new ArrayList<>();

        database = this.getWritableDatabase();

        String sql = "select dialogueId from blocked_dialogues where userId = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{userId});

        // A fresh cursor already sits before the first row. The explicit reset keeps the
        // moveToNext loop from skipping row 0, and the same pattern repeats in most readers below.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            ids.add(dialogueId);
        }

        cursor.close();

        return ids;
    }

    /**
     * Writes the profile on a new thread, so the row may not exist yet when the method returns.
     * The equals argument is stored as belongsTo, the column getContacts and deleteProfilesFor
     * filter on.
     */
    public void saveProfileAsync(SProfile profile, final String equals) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                database = DBHelper.this.getWritableDatabase();

                String senderId = profile.getUserId();

                ContentValues values = new ContentValues();
                // Several columns hold values from differently named getters: age takes getKarma,
                // karma takes getLevel, likesFemale takes getRating and antiTokens takes getLikes.
                // getProfile reads each back into the matching setter, so the round trip is
                // consistent.
                values.put("profileName", profile.getDisplayName());
                values.put("age", profile.getKarma());
                values.put("avatar", profile.getAvatar());
                values.put("exclusiveAvatar", profile.getExclusiveAvatar());
                values.put("userId", profile.getUserId());
                values.put("karma", profile.getLevel());
                values.put("belongsTo", equals);
                values.put("isAdmin", profile.isAdmin());
                values.put("teddies", profile.getTeddies());
                values.put("diamonds", profile.getDiamonds());
                values.put("roses", profile.getRoses());
                values.put("hearts", profile.getHearts());
                values.put("blessed", profile.getBlessed());
                values.put("likesFemale", profile.getRating());
                values.put("likesMale", profile.getLikesMale());
                values.put("isVip", profile.getPremium());
                values.put("aboutMe", profile.getAboutMe());
                values.put("minKarma", profile.getMinKarma());


                try {
                    // Accessories are stored as a JSON object with a single uniqueArrays array.
                    // Example: ["hat","scarf"] becomes {"uniqueArrays":["hat","scarf"]}.
                    List friends = profile.getAccessories();
                    JSONObject friendsObj = new JSONObject();
                    JSONArray array = new JSONArray(friends);
                    friendsObj.put("uniqueArrays", array);
                    // Removes every "x2" and "x3" substring from the whole JSON text. getProfile
                    // removes them again from each item it reads back.
                    String stringifiedFriends = friendsObj.toString().replace("x2", "").replace("x3", "");
                    values.put("accesories", stringifiedFriends);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                values.put("female", profile.isFemale() ? 1 : 0);
                values.put("antiTokens", profile.getLikes());

                // Deleting every row for this userId before inserting keeps one profile row per
                // user, so getProfile sees a single match.
                database.delete("profiles",
                        "userId = ?",
                        new String[]{senderId});
                database.insert("profiles", null, values);
            }
        }).start();
    }

    /**
     * Rebuilds one profile from the profiles table. When no row matches, or the query throws, it
     * returns an SProfile that has never had a setter called.
     */
    public SProfile getProfile(String userId) {
        SProfile profile = new SProfile();
        try {
            database = this.getWritableDatabase();

            String sql = "select * from profiles where userId = ?";
            String[] values = new String[]{userId};
            Cursor cursor = database.rawQuery(sql, values);

            cursor.moveToPosition(-1);

            // Each matching row overwrites the same object, so the last row the cursor yields
            // wins. saveProfileAsync normally leaves just one.
            while (cursor.moveToNext()) {

                String displayName = cursor.getString(cursor.getColumnIndex("profileName"));
                int age = cursor.getInt(cursor.getColumnIndex("age"));
                boolean female = cursor.getInt(cursor.getColumnIndex("female")) == 1;
                int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));
                int karma = cursor.getInt(cursor.getColumnIndex("karma"));
                int isAdmin = cursor.getInt(cursor.getColumnIndex("isAdmin"));

                int teddies = cursor.getInt(cursor.getColumnIndex("teddies"));
                int diamonds = cursor.getInt(cursor.getColumnIndex("diamonds"));
                int roses = cursor.getInt(cursor.getColumnIndex("roses"));
                int hearts = cursor.getInt(cursor.getColumnIndex("hearts"));
                int blessed = cursor.getInt(cursor.getColumnIndex("blessed"));
                int likesMale = cursor.getInt(cursor.getColumnIndex("likesMale"));
                int likesFemale = cursor.getInt(cursor.getColumnIndex("likesFemale"));
                int exclusiveAvatar = cursor.getInt(cursor.getColumnIndex("exclusiveAvatar"));
                int minKarma = cursor.getInt(cursor.getColumnIndex("minKarma"));

                int antiTokens = cursor.getInt(cursor.getColumnIndex("antiTokens"));

                String aboutMe = cursor.getString(cursor.getColumnIndex("aboutMe"));

                int isVip = cursor.getInt(cursor.getColumnIndex("isVip"));

                String userIdValue = cursor.getString(cursor.getColumnIndex("userId"));

                profile.setDisplayName(displayName);
                profile.setKarma(age);
                profile.setFemale(female);
                profile.setAvatar(avatar);
                profile.setExclusiveAvatar(exclusiveAvatar);
                profile.setUserId(userIdValue);
                profile.setLevel(karma);
                profile.setAdmin(isAdmin);
                profile.setTeddies(teddies);
                profile.setDiamonds(diamonds);
                profile.setRoses(roses);
                profile.setHearts(hearts);
                profile.setBlessed(blessed);
                profile.setLikesMale(likesMale);
                profile.setRating(likesFemale);
                profile.setPremium(isVip);
                profile.setMinKarma(minKarma);

                profile.setLikes(antiTokens);

                profile.setAboutMe(aboutMe);

                // A null or malformed accesories value throws inside this inner try. Only the
                // accessories stay unset; the other fields already copied remain.
                try {
                    String friends = cursor.getString(cursor.getColumnIndex("accesories"));
                    JSONObject friendsObj = new JSONObject(friends);
                    JSONArray array = friendsObj.optJSONArray("uniqueArrays");
                    List friendsList = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        String text = array.optString(i).replace("x2","").replace("x3","");
                        friendsList.add(text);
                    }
                    profile.setAccessories(friendsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return profile;
    }

    /**
     * Returns the avatar of the last row for senderId, or 0 when the profile isn't cached.
     */
    public int getProfileAvatar(String senderId) {
        int avatar = 0;

        database = this.getReadableDatabase();

        String sql = "select avatar from profiles where userId = ?";
        String[] values = new String[]{senderId};
        Cursor cursor = database.rawQuery(sql, values);

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {

            avatar = cursor.getInt(cursor.getColumnIndex("avatar"));

        }

        cursor.close();


        return avatar;
    }

    /**
     * Drops only the dialogues table and reruns onCreate. Because createTables uses CREATE TABLE
     * IF NOT EXISTS, every other table keeps its rows.
     */
    public void resetDatabase() {
        database = this.getWritableDatabase();
        dropDialogues(database);
        this.onCreate(database);
    }

    /**
     * Inserts one online row per profile for the dialogue, all in one transaction. It never
     * deletes, so a second call adds another set of rows; deleteOnline clears a dialogue's rows.
     */
    public void saveOnlineProfiles(List profiles, String dialogueId) {
        database = this.getWritableDatabase();
        database.beginTransaction();

        try {
            // The list is raw, so any element that is not an SProfile throws ClassCastException.
            // The catch then prints it, the transaction is never marked successful, and
            // endTransaction rolls back every row of the batch.
            for (SProfile profile : (List<SProfile>) profiles) {

                String senderId = profile.getUserId();

                ContentValues values = new ContentValues();
                values.put("dialogue", dialogueId);
                values.put("userId", senderId);
                values.put("profileName", profile.getDisplayName());
                values.put("age", profile.getKarma());
                values.put("avatar", profile.getAvatar());
                values.put("userId", profile.getUserId());
                values.put("karma", profile.getLevel());
                values.put("isAdmin", profile.isAdmin());
                values.put("teddies", profile.getTeddies());
                values.put("diamonds", profile.getDiamonds());
                values.put("roses", profile.getRoses());
                values.put("hearts", profile.getHearts());
                values.put("blessed", profile.getBlessed());
                values.put("likesFemale", profile.getRating());
                values.put("likesMale", profile.getLikesMale());
                values.put("isVip", profile.getPremium());

                // Online-only fields go to differently named columns: activity takes getAge,
                // groupmod isBanned, online isFollowing, globalmod isBlocked and groupuser
                // isMuted. getOnlineProfiles reads the same pairs back.
                values.put("position", profile.getPosition());
                values.put("priority", profile.getPriority());
                values.put("activity", profile.getAge());
                values.put("groupmod", profile.isBanned() ? 1 : 0);
                values.put("online", profile.isFollowing() ? 1 : 0);
                values.put("globalmod", profile.isBlocked() ? 1 : 0);
                values.put("groupuser", profile.isMuted() ? 1 : 0);
                values.put("founder", profile.isFounder() ? 1 : 0);
                values.put("showOnline", profile.getShowOnline() ? 1 : 0);
                // With no join date the updated column stays null.
                if (profile.getJoinedAt() != null) {
                    values.put("updated", profile.getJoinedAt().getTime());
                }
                values.put("minKarma", profile.getMinKarma());


                try {
                    List friends = profile.getAccessories();
                    JSONObject friendsObj = new JSONObject();
                    JSONArray array = new JSONArray(friends);
                    friendsObj.put("uniqueArrays", array);
                    values.put("accesories", friendsObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                values.put("female", profile.isFemale() ? 1 : 0);

                // A failed insert returns -1 rather than throwing, so that row is simply missing
                // and the batch still commits.
                database.insert("online", null, values);

            }
            // May briefly end and restart the transaction so other threads waiting on the database
            // can run. It is called once, after the loop.
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Without setTransactionSuccessful reaching this point, endTransaction rolls back
            // every insert of the batch.
            database.endTransaction();
        }
    }

    /**
     * Rebuilds the stored online list of a dialogue in cursor order. Each row is decoded inside
     * its own try, so one bad row is dropped while the rest still return.
     */
    public List<SProfile> getOnlineProfiles(String dialogueId) {
        List profiles = new ArrayList();
        database = this.getWritableDatabase();

        String sql = "select * from online where dialogue = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{dialogueId});

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {

            // userId is set here and again below from the same column. The second set is the one
            // that stands.
            try {
                SProfile profile = new SProfile();

                profile.setUserId(cursor.getString(cursor.getColumnIndex("userId")));

                String displayName = cursor.getString(cursor.getColumnIndex("profileName"));
                int age = cursor.getInt(cursor.getColumnIndex("age"));
                boolean female = cursor.getInt(cursor.getColumnIndex("female")) == 1;
                int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));
                String userId = cursor.getString(cursor.getColumnIndex("userId"));
                int karma = cursor.getInt(cursor.getColumnIndex("karma"));
                int isAdmin = cursor.getInt(cursor.getColumnIndex("isAdmin"));

                int teddies = cursor.getInt(cursor.getColumnIndex("teddies"));
                int diamonds = cursor.getInt(cursor.getColumnIndex("diamonds"));
                int roses = cursor.getInt(cursor.getColumnIndex("roses"));
                int hearts = cursor.getInt(cursor.getColumnIndex("hearts"));
                int blessed = cursor.getInt(cursor.getColumnIndex("blessed"));
                int likesMale = cursor.getInt(cursor.getColumnIndex("likesMale"));
                int likesFemale = cursor.getInt(cursor.getColumnIndex("likesFemale"));
                int isVip = cursor.getInt(cursor.getColumnIndex("isVip"));

                profile.setDisplayName(displayName);
                profile.setKarma(age);
                profile.setFemale(female);
                profile.setAvatar(avatar);
                profile.setUserId(userId);
                profile.setLevel(karma);
                profile.setAdmin(isAdmin);
                profile.setTeddies(teddies);
                profile.setDiamonds(diamonds);
                profile.setRoses(roses);
                profile.setHearts(hearts);
                profile.setBlessed(blessed);
                profile.setLikesMale(likesMale);
                profile.setRating(likesFemale);
                profile.setPremium(isVip);

                int priority = cursor.getInt(cursor.getColumnIndex("priority"));
                int activity = cursor.getInt(cursor.getColumnIndex("activity"));

                String position = cursor.getString(cursor.getColumnIndex("position"));

                int minKarma = cursor.getInt(cursor.getColumnIndex("minKarma"));

                profile.setPriority(priority);
                profile.setAge(activity);
                profile.setPosition(position);

                profile.setMinKarma(minKarma);

                try {
                    String friends = cursor.getString(cursor.getColumnIndex("accesories"));
                    JSONObject friendsObj = new JSONObject(friends);
                    List friendsList = new ArrayList();
                    JSONArray array = friendsObj.optJSONArray("uniqueArrays");
                    for (int i = 0; i < array.length(); i++) {
                        String text = array.optString(i);
                        friendsList.add(text);
                    }
                    profile.setAccessories(friendsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                profile.setBanned(cursor.getInt(cursor.getColumnIndex("groupmod")) == 1);
                profile.setFollowing(cursor.getInt(cursor.getColumnIndex("online")) == 1);
                profile.setBlocked(cursor.getInt(cursor.getColumnIndex("globalmod")) == 1);
                profile.setMuted(cursor.getInt(cursor.getColumnIndex("groupuser")) == 1);
                profile.setFounder(cursor.getInt(cursor.getColumnIndex("founder")) == 1);
                // The updated column holds the join time in milliseconds, as written by
                // saveOnlineProfiles.
                profile.setJoinedAt(new Date(cursor.getLong(cursor.getColumnIndex("updated"))));

                profiles.add(profile);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        cursor.close();

        return profiles;
    }

    /**
     * Rewrites a single dialogue row from an SDialogue, filed under dialoguesConst as its userId.
     * getUpdatedAt and getCreatedAt must both be non-null, because getTime is called on them.
     */
    public void saveDialogue(SDialogue dialogue, String dialoguesConst) {

        database = this.getWritableDatabase();

        String dialogueId = dialogue.getDialogueId();
        String lastMessage = dialogue.getLastMessage();
        String guestName = dialogue.getGuestName();
        String founderName = dialogue.getFounderName();
        long updatedAtByClient = dialogue.getUpdatedAt().getTime();
        long createdAt = dialogue.getCreatedAt().getTime();
        long messageCount = dialogue.getMessageCount();
        String guestId = dialogue.getGuestId();
        String founderId = dialogue.getFounderId();

        int public_ = dialogue.getPublic();
        int private_ = dialogue.getPrivate();
        int pornfree = dialogue.isPornFree() ? 1 : 0;

        String guest = dialogue.getGuest();

        int spguest = dialogue.getSpGuest();
        int spfounder = dialogue.getSpFounder();

        List groupadmins = dialogue.getGroupAdmins();
        String joinedGroupadmins = null;

        // Admins are stored as one comma-joined string of the ids produced by Utils.toIdList. The
        // readers split it on commas and pass the parts through Utils.decryptAll.
        if (groupadmins != null && !groupadmins.isEmpty()) {
            joinedGroupadmins = TextUtils.join(",", Utils.toIdList(groupadmins));
        }

        int isRead = dialogue.getIsRead();

        int founderAvatar = dialogue.getFounderAvatar();
        int guestAvatar = dialogue.getGuestAvatar();
        int acceptRandoms = dialogue.getAcceptRandoms();

        int systemDialogue = dialogue.getSystemDialogue();

        ContentValues values = new ContentValues();

        values.put("userId", dialoguesConst);
        values.put("spguest", spguest);
        values.put("spfounder", spfounder);
        values.put("pornfree", pornfree);

        values.put("dialogueId", dialogueId);

        values.put("founderAccs", Utils.joinWithCommas(dialogue.getFounderAccs()));
        values.put("guestAccs", Utils.joinWithCommas(dialogue.getGuestAccs()));
        values.put("lang", Utils.joinWithCommas(dialogue.getLang()));

        // With the word filter on, only lastMessage and guestName are cleaned. founderName is
        // stored as given.
        if (Utils.isFilterEnabled()) {
            lastMessage = Utils.removeFilteredWords(lastMessage);
            guestName = Utils.removeFilteredWords(guestName);
        }

        values.put("lastmessage", lastMessage);
        values.put("guestname", guestName);
        // Both read flags and topChat are fixed here, whatever the SDialogue holds.
        values.put("readbyguest", 0);
        values.put("readbyfounder", 1);
        values.put("updatedAtByClient", updatedAtByClient);
        values.put("createdAt", createdAt);
        values.put("messagecount", messageCount);
        values.put("isread", isRead);
        values.put("foundername", founderName);
        values.put("founderId", founderId);
        values.put("guestId", guestId);
        values.put("public", public_);
        values.put("private", private_);
        values.put("founderAvatar", founderAvatar);
        values.put("guestAvatar", guestAvatar);
        values.put("acceptRandoms", acceptRandoms);
        values.put("systemDialogue", systemDialogue);

        values.put("topChat", 0);

        if (joinedGroupadmins != null) {
            values.put("groupadmins", joinedGroupadmins);
        } else {
            values.putNull("groupadmins");
        }

        if (guest != null) {
            values.put("guest", guest);
        }

        // favourite is taken from the favourite_dialogues table, not from the SDialogue, so a
        // starred dialogue stays starred after it is rewritten.
        List favourites = getFavouriteIds(dialoguesConst);
        values.put("favourite",
                (favourites != null && !favourites.isEmpty() && favourites.contains(dialogueId)) ? 1 : 0);

        // The sub type is stored by name, and the readers turn it back with
        // DialogueSubTypeKt.parseDialogueSubType.
        DialogueSubType subType = dialogue.getSubType();
        if (subType != null) {
            values.put("subType", DialogueSubTypeKt.toName(subType));
        } else {
            values.putNull("subType");
        }

        // The delete matches dialogueId only, so rows for the same dialogue under other userIds,
        // including the top-chats copy, are removed too.
        database.delete("dialogues", "dialogueId = ?", new String[]{dialogueId});
        database.insert("dialogues", null, values);
    }

    /**
     * Inserts with no duplicate check. updateUserCache deletes the id first so that only one row
     * is left.
     */
    public void addUser(String userId) {
        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        database.insert("users", null, values);
    }

    /**
     * Drops the dialogues table and compacts the file with VACUUM. It returns the same handle so
     * onUpgrade can chain createTables on it.
     */
    private SQLiteDatabase dropDialogues(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS dialogues");
        // SQLite refuses VACUUM inside a transaction. onUpgrade runs inside the open helper's
        // transaction, so it drops without compacting.
        if (!db.inTransaction()) {
            db.execSQL("vacuum");
        }
        return db;
    }

    /**
     * Deletes every users row with this id.
     */
    public void deleteUser(String userId) {
        try {
            database = this.getWritableDatabase();

            database.delete("users",
                    "userId = ?",
                    new String[]{userId});
        } catch (SQLiteException e) {
            e.printStackTrace();
            // A SQLiteException here, such as a missing users table, is answered by creating any
            // absent tables. The delete itself is not retried.
            createTables(database);
        }
    }

    /**
     * Runs insertBanInfo on a new thread, so the row may not be written when this returns.
     */
    public void insertBanInfoAsync(String senderId, boolean banned, Date bannedUntil) {
        new Thread(() -> {
            insertBanInfo(senderId, banned, bannedUntil);
        }).start();
    }

    /**
     * Writes through the shared database field as it was left by an earlier call and never opens a
     * handle of its own. That field must already be set before this runs.
     */
    private void insertBanInfo(String senderId, boolean banned, Date bannedUntil) {
        ContentValues cv = new ContentValues();
        cv.put("userId", senderId);
        cv.put("isBannedNow", banned);
        // A null ban date is stored as SQL NULL, and getBanInfo then returns a null date.
        cv.put("banDate", bannedUntil != null ? bannedUntil.getTime() : null);
        cv.put("updatedAt", new Date().getTime());
        // userId is the table's primary key, so CONFLICT_REPLACE swaps out any earlier row for the
        // user instead of adding a second one.
        database.insertWithOnConflict("user_ban_info", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Runs deleteBanInfo on a new thread.
     */
    public void deleteBanInfoAsync(String senderId) {
        new Thread(() -> {
            deleteBanInfo(senderId);
        }).start();
    }

    /**
     * Like insertBanInfo, it relies on the shared field already holding a handle. Any failure is
     * printed and dropped.
     */
    private void deleteBanInfo(String senderId) {
        try {
            database.delete("user_ban_info", "userId = ?", new String[]{senderId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached ban state of senderId, or null when nothing usable is stored or anything
     * throws.
     */
    public LastBanInfo getBanInfo(String senderId) {
        database = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM user_ban_info WHERE userId = ?";
            String[] values = new String[]{senderId};

            cursor = database.rawQuery(sql, values);
            // On an empty result moveToFirst leaves the cursor off any row. The column lookups
            // still succeed, but the getLong below throws, and the catch turns that into null.
            cursor.moveToFirst();

            // getColumnIndex checks the result's columns, not the row. It returns -1 only if the
            // table lacks the column.
            if (cursor.getColumnIndex("userId") == -1) {
                return null;
            }

            int updatedAtId = cursor.getColumnIndex("updatedAt");
            int isBannedNowId = cursor.getColumnIndex("isBannedNow");
            int banDateId = cursor.getColumnIndex("banDate");
            if (updatedAtId == -1) {
                return null;
            }

            Date updatedAt = new Date(cursor.getLong(updatedAtId));
            boolean isBannedNow = isBannedNowId != -1 && cursor.getInt(isBannedNowId) == 1;
            // A NULL banDate, written when bannedUntil was null, comes back as a null Date rather
            // than the epoch.
            Date banDate = banDateId == -1 || cursor.isNull(banDateId) ? null : new Date(cursor.getLong(banDateId));

            cursor.close();

            return new LastBanInfo(isBannedNow, banDate, updatedAt);
        } catch (Exception e) {
            return null;
        } finally {
            // Closes the cursor on every path, including the early null returns and the catch.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Grants photo access for senderId under profileId. The pair is deleted before the insert, so
     * repeat calls leave exactly one row.
     */
    public void allowPhoto(String senderId, String profileId) {
        ContentValues values = new ContentValues();
        values.put("userId", senderId);
        values.put("belongsTo", profileId);

        database = this.getWritableDatabase();

        database.delete("allowed_photo", "userId = ? and belongsTo = ? ", new String[]{senderId, profileId});

        database.insert("allowed_photo", null, values);
    }

    /**
     * Lists the user ids granted photo access under profileId. Null or empty ids are left out.
     */
    public List getAllowedPhotoUsers(String profileId) {
        List ids = new ArrayList();
        database = this.getReadableDatabase();
        String sql = "select * from allowed_photo where belongsTo = ?";

        Cursor cursor = database.rawQuery(sql, new String[]{profileId});
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("userId"));
            if (id != null && !id.isEmpty()) {
                ids.add(id);
            }
        }

        cursor.close();

        return ids;
    }

    /**
     * Removes every photo grant stored under profileId.
     */
    public void deleteAllowedPhotosFor(String profileId) {
        ContentValues values = new ContentValues();
        values.put("belongsTo", profileId);

        database = this.getWritableDatabase();

        database.delete("allowed_photo", "belongsTo = ? ", new String[]{profileId});
    }

    /**
     * Caches a Parse message as a local row before it has a server messageId, and returns the
     * locally generated id that marks the row. That id starts with "dummy-", or with "flood-" when
     * the object's antiFlood flag is false.
     */
    public String saveParseMessage(ParseObject object, List allMessages, Activity reference) {

        new Date().getTime();

        // A random UUID makes the local id unique even for identical texts sent in the same
        // millisecond.
        String dummyId = "dummy-" + UUID.randomUUID().toString();

        String sendersName = object.getString("receiver");
        String message = object.getString("message");
        String senderId = object.getString("senderId");
        String dialogueId = object.getString("dialogue");
        Date dateParse = object.getCreatedAt();
        ParseFile f = object.getParseFile("photo");
        int avatar = object.getInt("avatar");
        boolean saveMessage = object.getBoolean("antiFlood");
        boolean blessed = object.getBoolean("blessed");
        int blessedInt = blessed ? 1 : 0;
        // A message without a color field is stored with color 0.
        int color = object.has("color") ? object.getInt("color") : 0;

        ContentValues values = new ContentValues();
        values.put("receiver", sendersName);
        values.put("senderId", senderId);
        values.put("message", message);
        values.put("senderId", senderId);
        values.put("dialogue", dialogueId);
        values.put("blessed", blessedInt);
        values.put("color", color);
        values.put("suspicious", 0);

        // With no server creation date, the row is placed just after the last message of
        // allMessages, whose last element must be a Message. Example: last message at 1,000 ms
        // gives 1,001. With no messages it uses the current time.
        if (dateParse == null) {
            if (allMessages != null && allMessages.size() > 0) {
                Message m = (Message) allMessages.get(allMessages.size() - 1);
                long best = m.getCreatedAt().getTime();
                dateParse = new Date(best + 1);
            } else {
                dateParse = new Date();
            }
        }

        values.put("createdAt", dateParse.getTime());

        if (!saveMessage) {
            dummyId = "flood-" + UUID.randomUUID().toString();
        }

        values.put("dummyId", dummyId);

        // ParseFile.getData blocks until the photo bytes are loaded, so this method should not run
        // on the main thread when a photo is attached. The bytes go into the photo blob column.
        if (f != null) {
            try {
                byte[] foto = f.getData();
                values.put("photo", foto);
            } catch (ParseException e) {
                e.printStackTrace();

                // On a Parse error the photo is left out of the row, which is still inserted, and
                // the error goes to the app's shared handler with the activity.
                Utils.handleParseError(e, reference);
            }

        } else {
            values.putNull("photo");
        }

        values.put("avatar", avatar);

        // The row carries no messageId, so deleteMessagesWithoutId removes it, and lookups by
        // messageId such as getMessage never find it.
        database = this.getWritableDatabase();

        database.insert("messages", null, values);

        return dummyId;
    }

    /**
     * Updates the dialogue's preview text from a message, marks it read and may set both sp flags.
     * Rows under every userId that share the dialogueId are updated.
     */
    public void updateDialogueLastMessage(Message message, Context context) {

        String dialogueId = message.getDialogueId();
        String messageText = message.getText();
        String senderId = message.getSenderId();
        message.getSenderName();
        String sendersName = message.getReceiver();
        boolean public_ = message.isPrivate();

        // The filter is only applied when the text contains a banned word, which saves a rewrite
        // of clean text.
        if (Utils.isFilterEnabled() && Utils.containsBannedWord(messageText)) messageText = Utils.removeFilteredWords(messageText);

        // Media placeholders become readable previews before decryption. Example: "[photo]" is
        // stored as "New Photo".
        if (messageText.equals("[photo]")) messageText = "New Photo";
        if (messageText.equals("[video]")) messageText = "New Video";

        messageText = KUtilsKt.decryptIfEncrypted(messageText, dialogueId);

        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("lastmessage", messageText);
        values.put("isread", 1);

        if (sendersName == null) {
            sendersName = "";
        }

        ParseObject user = Utils.getCurrentUser();

        // The sp flags are set only when all of these hold: a user is logged in, the sender is not
        // that user, the receiver is neither "group" nor "public", the message is private, and the
        // receiver equals the current user's id.
        boolean ok = (user != null) && (!user.getObjectId().equals(senderId) && !sendersName.equals("group") && !sendersName.equals("public") && public_ && sendersName.equals(user.getObjectId()));

        int spguest = ok ? 1 : 0;
        int spfounder = ok ? 1 : 0;

        // The flags are only ever raised here. When the condition fails, the stored spguest and
        // spfounder keep their earlier values instead of being reset to 0.
        if (spguest == 1) {
            values.put("spguest", spguest);
            values.put("spfounder", spfounder);
        }

        // The super mark is only set here; markDialogueReadAsync is what resets it to 0.
        if (message.isSuper()) {
            values.put("lastMessageIsSuper", 1);
        }

        database.update("dialogues", values, "dialogueId = ?", new String[]{dialogueId});
    }

    /**
     * Fetches at most one dialogue row for the id: the most recently updated one, optionally
     * limited to one userId. The result is a list so callers can test for an empty one.
     */
    public List<SDialogue> getDialoguesById(String dialogueId, String userId) {
        List dialogues = new ArrayList();

        // A null id returns an empty list at once, before any query.
        if (dialogueId == null) {
            return dialogues;
        }

        String sql;
        String[] array;

        // With no userId the newest row under any userId is returned, which may be the top-chats
        // copy.
        if (userId == null) {
            sql = "Select * from dialogues where dialogueId = ? order by updatedAtByClient desc limit 1";
            array = new String[]{dialogueId};
        } else {
            sql = "Select * from dialogues where dialogueId = ? and userId = ? order by updatedAtByClient desc limit 1";
            array = new String[]{dialogueId, userId};
        }

        try {
            database = this.getWritableDatabase();
            Cursor cursor = database.rawQuery(sql, array);

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                String dialogueIdValue = cursor.getString(cursor.getColumnIndex("dialogueId"));
                String lastmessageValue = cursor.getString(cursor.getColumnIndex("lastmessage"));

                String founderId = cursor.getString(cursor.getColumnIndex("founderId"));
                String guestId = cursor.getString(cursor.getColumnIndex("guestId"));

                String guest = cursor.getString(cursor.getColumnIndex("guest"));

                String guestname = cursor.getString(cursor.getColumnIndex("guestname"));
                int readbyguestValue = cursor.getInt(cursor.getColumnIndex("readbyguest"));
                int systemDialogue = cursor.getInt(cursor.getColumnIndex("systemDialogue"));

                boolean readbyguest = readbyguestValue != 0;

                boolean readbyfounder = cursor.getInt(cursor.getColumnIndex("readbyfounder")) != 0;
                Date updatedAtByClient = new Date(cursor.getLong(cursor.getColumnIndex("updatedAtByClient")));

                Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));

                String foundername = cursor.getString(cursor.getColumnIndex("foundername"));
                long messagecount = cursor.getLong(cursor.getColumnIndex("messagecount"));
                int isRead = cursor.getInt(cursor.getColumnIndex("isread"));
                String groupadminsStr = cursor.getString(cursor.getColumnIndex("groupadmins"));
                List groupadmins = null;
                // The reverse of saveDialogue's join: split on commas, then Utils.decryptAll on
                // the parts. A NULL column leaves the admin list null rather than empty.
                if (groupadminsStr != null) {

                    String[] array2 = TextUtils.split(groupadminsStr, ",");
                    List list = new ArrayList(Arrays.asList(array2));
                    List array3 = Utils.decryptAll(list);

                    groupadmins = array3;
                }

                boolean pornfree = cursor.getInt(cursor.getColumnIndex("pornfree")) != 0;

                int spguest = cursor.getInt(cursor.getColumnIndex("spguest"));
                int spfounder = cursor.getInt(cursor.getColumnIndex("spfounder"));
                int public_ = cursor.getInt(cursor.getColumnIndex("public"));
                int private_ = cursor.getInt(cursor.getColumnIndex("private"));

                int founderAvatar = cursor.getInt(cursor.getColumnIndex("founderAvatar"));
                int guestAvatar = cursor.getInt(cursor.getColumnIndex("guestAvatar"));

                int favourite = cursor.getInt(cursor.getColumnIndex("favourite"));
                int acceptRandoms = cursor.getInt(cursor.getColumnIndex("acceptRandoms"));
                String guestAccs = cursor.getString(cursor.getColumnIndex("guestAccs"));
                String founderAccs = cursor.getString(cursor.getColumnIndex("founderAccs"));
                String lang = cursor.getString(cursor.getColumnIndex("lang"));

                int flags = cursor.getInt(cursor.getColumnIndex("flags"));

                String humanLink = cursor.getString(cursor.getColumnIndex("humanLink"));

                int isJoinedInt = cursor.getInt(cursor.getColumnIndex("isJoined"));
                boolean isJoined = isJoinedInt == 1;

                int topChatInt = cursor.getInt(cursor.getColumnIndex("topChat"));
                boolean topChat = topChatInt == 1;

                String subTypeStr = cursor.getString(cursor.getColumnIndex("subType"));
                DialogueSubType subType = DialogueSubTypeKt.parseDialogueSubType(subTypeStr);
                int lastMessageIsSuperInt = cursor.getInt(cursor.getColumnIndex("lastMessageIsSuper"));
                boolean lastMessageIsSuper = lastMessageIsSuperInt == 1;

                // The constructor takes the core fields, flags included; every other column is
                // copied through a setter below.
                SDialogue dialogue = new SDialogue(
                        dialogueIdValue,
                        founderId,
                        guestId,
                        lastmessageValue,
                        guestname,
                        readbyguest,
                        readbyfounder,
                        updatedAtByClient,
                        foundername,
                        createdAt,
                        messagecount,
                        flags
                );

                dialogue.setIsRead(isRead);
                dialogue.setGroupAdmins(groupadmins);
                dialogue.setPornFree(pornfree);
                dialogue.setGuest(guest);
                dialogue.setSpGuest(spguest);
                dialogue.setSpFounder(spfounder);
                dialogue.setPrivate(private_);
                dialogue.setPublic(public_);

                dialogue.setFounderAvatar(founderAvatar);
                dialogue.setGuestAvatar(guestAvatar);

                dialogue.setFavourite(favourite);

                dialogue.setAcceptRandoms(acceptRandoms);

                dialogue.setSystemDialogue(systemDialogue);

                dialogue.setGuestAccs(KUtilsKt.splitCsv(guestAccs));
                dialogue.setFounderAccs(KUtilsKt.splitCsv(founderAccs));
                dialogue.setLang(KUtilsKt.splitCsv(lang));

                dialogue.setJoined(isJoined);
                dialogue.setSubType(subType);
                dialogue.setTopChat(topChat);
                dialogue.setLastMessageIsSuper(lastMessageIsSuper);

                // A NULL humanLink leaves whatever the SDialogue constructor set.
                if (humanLink != null) {
                    dialogue.setHumanLink(humanLink);
                }

                dialogues.add(dialogue);
            }

            cursor.close();
        } catch (Exception e) {
            // Failures are reported to Crashlytics and the list gathered so far is returned. The
            // cursor is not closed on that path.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return dialogues;
    }

    /**
     * Returns the user's dialogues for one of three views. Super-marked rows come first, then
     * newest by updatedAtByClient.
     */
    public List getDialogues(String userId, boolean privateOnly, boolean topChats) {
        List dialogues = new ArrayList();

        database = this.getWritableDatabase();

        String sql;
        // topChats takes precedence over privateOnly. Example: topChats true and privateOnly true
        // gives the top-chat list, private rows or not.
        if (topChats) {
            sql = "select * from dialogues where userId = ? and topChat = 1 order by lastMessageIsSuper desc, updatedAtByClient desc";
        } else if (privateOnly) {
            sql = "select * from dialogues where userId = ? and private = 1 and topChat = 0 order by lastMessageIsSuper desc, updatedAtByClient desc";
        } else {
            sql = "select * from dialogues where userId = ? and topChat = 0 order by lastMessageIsSuper desc, updatedAtByClient desc";
        }

        try {
            Cursor cursor = database.rawQuery(sql, new String[]{userId});

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
                String lastmessage = cursor.getString(cursor.getColumnIndex("lastmessage"));
                String guestname = cursor.getString(cursor.getColumnIndex("guestname"));
                String guest = cursor.getString(cursor.getColumnIndex("guest"));
                boolean readbyguest = cursor.getInt(cursor.getColumnIndex("readbyguest")) != 0;
                boolean readbyfounder = cursor.getInt(cursor.getColumnIndex("readbyfounder")) != 0;
                Date updatedAt = new Date(cursor.getLong(cursor.getColumnIndex("updatedAtByClient")));
                String foundername = cursor.getString(cursor.getColumnIndex("foundername"));
                Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
                long messagecount = cursor.getLong(cursor.getColumnIndex("messagecount"));
                int isread = cursor.getInt(cursor.getColumnIndex("isread"));
                int systemDialogue = cursor.getInt(cursor.getColumnIndex("systemDialogue"));

                String groupadminsStr = cursor.getString(cursor.getColumnIndex("groupadmins"));
                List groupadmins = null;
                if (groupadminsStr != null) {
                    String[] array = TextUtils.split(groupadminsStr, ",");
                    groupadmins = Utils.decryptAll(new ArrayList(Arrays.asList(array)));
                }

                boolean pornfree = cursor.getInt(cursor.getColumnIndex("pornfree")) != 0;
                String guestId = cursor.getString(cursor.getColumnIndex("guestId"));
                String founderId = cursor.getString(cursor.getColumnIndex("founderId"));
                int public_ = cursor.getInt(cursor.getColumnIndex("public"));
                int private_ = cursor.getInt(cursor.getColumnIndex("private"));
                int spfounder = cursor.getInt(cursor.getColumnIndex("spfounder"));
                int spguest = cursor.getInt(cursor.getColumnIndex("spguest"));
                int founderAvatar = cursor.getInt(cursor.getColumnIndex("founderAvatar"));
                int guestAvatar = cursor.getInt(cursor.getColumnIndex("guestAvatar"));
                int favourite = cursor.getInt(cursor.getColumnIndex("favourite"));
                // secret is read here but not by getDialoguesById or getLatestDialogue, so
                // dialogues from those stay at the SDialogue default.
                int secret = cursor.getInt(cursor.getColumnIndex("secret"));
                int acceptRandoms = cursor.getInt(cursor.getColumnIndex("acceptRandoms"));
                String guestAccs = cursor.getString(cursor.getColumnIndex("guestAccs"));
                String founderAccs = cursor.getString(cursor.getColumnIndex("founderAccs"));
                String lang = cursor.getString(cursor.getColumnIndex("lang"));
                int flags = cursor.getInt(cursor.getColumnIndex("flags"));
                boolean isJoined = cursor.getInt(cursor.getColumnIndex("isJoined")) == 1;
                boolean topChat = cursor.getInt(cursor.getColumnIndex("topChat")) == 1;
                DialogueSubType subType = DialogueSubTypeKt.parseDialogueSubType(cursor.getString(cursor.getColumnIndex("subType")));
                boolean lastMessageIsSuper = cursor.getInt(cursor.getColumnIndex("lastMessageIsSuper")) == 1;

                SDialogue dialogue = new SDialogue(
                        dialogueId,
                        founderId,
                        guestId,
                        lastmessage,
                        guestname,
                        readbyguest,
                        readbyfounder,
                        updatedAt,
                        foundername,
                        createdAt,
                        messagecount,
                        flags
                );

                dialogue.setIsRead(isread);
                dialogue.setGroupAdmins(groupadmins);
                dialogue.setPornFree(pornfree);
                dialogue.setPrivate(private_);
                dialogue.setPublic(public_);
                dialogue.setGuest(guest);
                dialogue.setSpGuest(spguest);
                dialogue.setSpFounder(spfounder);
                dialogue.setFounderAvatar(founderAvatar);
                dialogue.setGuestAvatar(guestAvatar);
                dialogue.setFavourite(favourite);
                dialogue.setSystemDialogue(systemDialogue);
                dialogue.setAcceptRandoms(acceptRandoms);
                dialogue.setFounderAccs(KUtilsKt.splitCsv(founderAccs));
                dialogue.setGuestAccs(KUtilsKt.splitCsv(guestAccs));
                dialogue.setLang(KUtilsKt.splitCsv(lang));
                dialogue.setSecret(secret == 1);
                dialogue.setJoined(isJoined);
                dialogue.setSubType(subType);
                dialogue.setTopChat(topChat);
                dialogue.setLastMessageIsSuper(lastMessageIsSuper);

                dialogues.add(dialogue);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialogues;
    }

    /**
     * Upserts a batch of messages by messageId in one transaction. fromParse is stored in frompn,
     * and getMessage and getMessagesSince read it back as the message's priority.
     */
    public void saveMessages(List messages, boolean fromParse) {

        database = this.getWritableDatabase();

        database.beginTransaction();

        try {
            for (Object object : messages) {
                Message message = (Message) object;

                String sendersName = message.getReceiver();
                String messageText = message.getText();
                String dialogueId = message.getDialogueId();
                Date date = message.getCreatedAt();
                byte[] photo = message.getPhoto();
                String messageId = message.getMessageId();
                int avatar = message.getAvatar();
                String dummyId = message.getDummyId();
                int blessed = message.getBlessed();
                String senderId = message.getSenderId();
                int color = message.getColor();
                String hexColor = message.getHexColor();
                boolean suspicious = message.isSuspicious();

                int isSuspicious = suspicious ? 1 : 0;

                String imageMessageUrl = message.getDataUrl();
                boolean isLive = message.isLive();
                int isLiveInt = isLive ? 1 : 0;

                String giftsenderacc = message.getGiftSenderAccessories();
                String giftrecacc = message.getGiftReceiverAccessories();

                String realSender = message.getSenderName();

                int likes = message.getLikes();
                boolean liked = message.isLiked();

                int isLiked = liked ? 1 : 0;

                ContentValues values = new ContentValues();
                values.put("dataUrl", imageMessageUrl);
                values.put("receiver", sendersName);
                values.put("message", messageText);
                values.put("dialogue", dialogueId);
                values.put("blessed", blessed);
                values.put("senderId", senderId);
                values.put("color", color);
                values.put("hexColor", hexColor);
                values.put("live", isLiveInt);
                values.put("suspicious", isSuspicious);

                values.put("likes", likes);
                values.put("liked", isLiked);

                values.put("giftsenderacc", giftsenderacc);
                values.put("giftrecacc", giftrecacc);

                // The senders name column is left unset, and so NULL, when the message has none.
                if (realSender != null) {
                    values.put("sendersname", realSender);
                }

                // The dummyId column is what getMessagesSince later hands to setReplyTo.
                if (dummyId != null) {
                    values.put("dummyId", dummyId);
                } else {
                    values.putNull("dummyId");
                }

                if (date != null) {
                    values.put("createdAt", date.getTime());
                } else {
                    values.putNull("createdAt");
                }

                // Photo bytes go to the image cache file named by messageId, and only when the
                // text is exactly "[photo]". In both branches the inserted row's photo column ends
                // up NULL.
                if (photo != null && messageText.equals("[photo]")) {
                    imageCache.writeFile(messageId, photo);
                } else {
                    values.putNull("photo");
                }

                values.put("messageId", messageId);
                values.put("avatar", avatar);
                values.put("frompn", fromParse ? 1 : 0);

                List list = message.getAccessories();

                // Accessories use the same {"uniqueArrays": [...]} wrapper as profiles. A null
                // list leaves the column NULL.
                if (list != null) {
                    JSONObject blessedObj = new JSONObject();
                    JSONArray array = new JSONArray(list);
                    blessedObj.put("uniqueArrays", array);
                    values.put("accesories", blessedObj.toString());
                }

                // Deleting by messageId first keeps one row per message, so saving an edited
                // message, as updateMessageLikes does, replaces the old row.
                database.delete("messages", "messageId = ?", new String[]{messageId});
                database.insert("messages", null, values);
            }
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

            // Any exception, such as a null text reaching the photo check, stops the loop. The
            // transaction is then not marked successful, and the whole batch is rolled back.
            Log.i("AC_ERROR", "persistStealthyMessages " + e.getMessage());
        } finally {
            // endTransaction errors are swallowed so a failed batch never throws from this method.
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks the dialogue unread and sets its preview from an incoming message. Messages the
     * current user sent make no change.
     */
    public void updateDialogueFromMessage(Message message) {
        boolean filterEnabled = Utils.isFilterEnabled();
        // With the filter on, suspicious messages and photo messages (matched ignoring case) never
        // reach the dialogue preview.
        if (filterEnabled) {
            if (message.isSuspicious() || message.getText().equalsIgnoreCase("[photo]")) {
                return;
            }
        }
        try {

            database = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // isread is written as 0 alongside the preview, so a new message from someone else
            // marks the dialogue unread.
            values.put("isread", 0);
            String messageText = message.getText();
            boolean suspicious = message.isSuspicious();
            String dialogueId = message.getDialogueId();

            if (messageText != null) {
                if (filterEnabled) {
                    if (suspicious) {
                        messageText = Utils.removeFilteredWords(messageText);
                    }
                }

                // Same media placeholder mapping as updateDialogueLastMessage, but applied to the
                // unfiltered text.
                if (messageText.equals("[photo]")) {
                    messageText = "New Photo";
                }

                if (messageText.equals("[video]")) messageText = "New Video";

                values.put("lastmessage", messageText);

            }

            String senderId = message.getSenderId();

            // Returns before the update, so the user's own messages neither mark the dialogue
            // unread nor change its preview here. It assumes the message has a sender id.
            if (Utils.getCurrentUser() != null && senderId.equals(Utils.getCurrentUser().getObjectId())) {
                return;
            }

            // Updates every row with this dialogueId, whatever its userId.
            database.update("dialogues", values, "dialogueId = ?", new String[]{dialogueId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the blob stored in the photo column for the message, or null. It reads the blob
     * column only, not the image cache that saveMessages and getMessage use.
     */
    public byte[] getPhotoBytes(String dialogueId, String messageId) {
        new Date().getTime();

        byte[] photo = null;

        String sql = "select photo from messages where dialogue = ? and messageId = ?";

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery(sql, new String[]{dialogueId, messageId});

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            photo = cursor.getBlob(cursor.getColumnIndex("photo"));
        }

        cursor.close();

        return photo;
    }

    /**
     * Collects the messageIds of photo and video messages whose photo blob column is empty, using
     * getPhotoBytes. The caller can then fetch those media.
     */
    public List findMessagesMissingPhotos(List messages, String dialogueId) {

        List list = new ArrayList();

        database = this.getWritableDatabase();

        database.beginTransaction();

        try {
            for (Object object : messages) {
                Message message = (Message) object;

                String messageId = message.getMessageId();
                String text = message.getText();

                // The check is on the text prefix, so "[photo]" and "[video]" messages count
                // whatever follows the tag.
                boolean isPhoto = text.startsWith("[photo]") || text.startsWith("[video]");

                if (isPhoto) {

                    // getPhotoBytes reuses the same connection, so its query runs inside this
                    // transaction.
                    byte[] bytes = getPhotoBytes(dialogueId, messageId);

                    if (bytes == null) {
                        list.add(messageId);
                    }

                }
            }
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return list;
    }

    /**
     * Turns Parse dialogue objects into rows under userId and returns the matching SDialogue
     * objects. Each object is handled in its own try, so one bad object is skipped while the rest
     * save and commit together.
     */
    public List saveDialogues(List dialogues, String userId, boolean topChat, boolean joined) {
        List saved = new ArrayList();
        // Favourites and join flags are read before the transaction. The loop deletes and
        // reinserts each row, and these lists let those states carry over to the new row.
        List favourites = getFavouriteIds(userId);
        JoinFlagList joinFlags = new JoinFlagList(getJoinFlags(userId));

        database = this.getWritableDatabase();
        database.beginTransaction();

        try {
            for (Object item : dialogues) {
                ParseObject object = (ParseObject) item;

                try {
                    String dialogueId = object.getObjectId();
                    String lastMessage = object.getString("lastmessage");
                    String guest = object.has("guest") ? object.getString("guest") : null;
                    // Default values for missing fields: "none" for the ids and the last sender,
                    // "Anonymous" for names. A present but empty guestname also becomes
                    // "Anonymous".
                    String lastSenderId = "none";
                    String guestId = object.has("guestId") ? object.getString("guestId") : "none";
                    String founderId = object.has("founderId") ? object.getString("founderId") : "none";
                    String founderName = "Anonymous";
                    String guestName = object.has("guestname") ? object.getString("guestname") : "Anonymous";
                    if (guestName == null || guestName.isEmpty()) {
                        guestName = "Anonymous";
                    }
                    if (object.has("foundername")) {
                        founderName = object.getString("foundername");
                    }

                    // A missing boolean field counts as false, so the read flag stays 0.
                    int readByGuest = object.has("readbyguest") && object.getBoolean("readbyguest") ? 1 : 0;
                    int readByFounder = object.has("readbyfounder") && object.getBoolean("readbyfounder") ? 1 : 0;

                    Date updatedAt = object.getDate("updatedAtByClient");
                    long updatedAtTime = updatedAt.getTime();
                    Date createdAt = object.getCreatedAt();
                    // A missing creation date falls back to the current time instead of failing
                    // the object. A missing updatedAtByClient has no fallback; getTime throws and
                    // the per-object catch skips that dialogue.
                    long createdAtTime = createdAt != null ? createdAt.getTime() : new Date().getTime();
                    long messageCount = object.has("msgCount") ? object.getLong("msgCount") : 0L;

                    // privateFlag keeps the server's raw private value. It is used below as a
                    // default, and later for the sub type.
                    int privateFlag = object.has("private") && object.getBoolean("private") ? 1 : 0;
                    int public_ = object.has("public") && object.getBoolean("public") ? 1 : 0;
                    int private_;

                    // missing public/private flags are derived from the guest field
                    if ((!object.has("public") || !object.has("private")) && object.has("guest")) {
                        // Trace: guest "group" gives private 0 and public 0. "public" gives
                        // private 0 and public 1. Any other guest value gives private 1 and public
                        // 0.
                        String guestType = object.getString("guest");
                        if (guestType.equals("group")) {
                            private_ = 0;
                            public_ = 0;
                        } else if (guestType.equals("public")) {
                            private_ = 0;
                            public_ = 1;
                        } else {
                            private_ = 1;
                            public_ = 0;
                        }
                    } else {
                        // When both flags are present, or the guest field is absent, the server's
                        // private value is used and public keeps its server value, or 0 if absent.
                        private_ = privateFlag;
                    }
                    // An object with none of guest, public or private is treated as a private
                    // chat.
                    if (!object.has("guest") && !object.has("public") && !object.has("private")) {
                        private_ = 1;
                        public_ = 0;
                    }

                    // A missing pornfree field defaults to 1, unlike the other flags, which
                    // default to 0.
                    int pornfree = object.has("pornfree") ? (object.getBoolean("pornfree") ? 1 : 0) : 1;

                    if (object.has("lastSenderId")) {
                        lastSenderId = object.getString("lastSenderId");
                    }
                    // The dialogue counts as read when the stored user sent the last message. With
                    // no lastSenderId the value "none" never matches, so isread becomes 0.
                    int isRead = userId.equals(lastSenderId) ? 1 : 0;

                    List groupAdmins = null;
                    String joinedGroupAdmins = null;
                    // Admins go through Utils.toIdList and are stored comma-joined. A missing
                    // field stores NULL and leaves groupAdmins null.
                    if (object.has("groupAdmins")) {
                        groupAdmins = Utils.toIdList(object.getList("groupAdmins"));
                        joinedGroupAdmins = TextUtils.join(",", groupAdmins);
                    }

                    int spGuest = object.getBoolean("spGuest") ? 1 : 0;
                    int spFounder = object.getBoolean("spFounder") ? 1 : 0;
                    int founderAvatar = object.has("founderAvatar") ? object.getInt("founderAvatar") : 0;
                    int guestAvatar = object.has("guestAvatar") ? object.getInt("guestAvatar") : 0;
                    // favourite comes from the pre-read local list, not from the server object.
                    int favourite = favourites != null && !favourites.isEmpty() && favourites.contains(dialogueId) ? 1 : 0;
                    // acceptRandoms is 0 only when the field is present and false. Missing or true
                    // both give 1.
                    int acceptRandoms = object.has("acceptRandoms") && !object.getBoolean("acceptRandoms") ? 0 : 1;
                    int flags = object.has("flags") ? object.getInt("flags") : 0;

                    String humanLink = "";
                    if (object.has("humanLink")) {
                        humanLink = object.getString("humanLink");
                    }

                    // For the user's own private dialogue whose new acceptRandoms is 1, the value
                    // already stored locally replaces it. A locally set 0 therefore survives a
                    // server object that lacks the field or says true.
                    if (private_ == 1 && acceptRandoms == 1 && founderId.equals(userId)) {
                        List existing = getDialoguesById(dialogueId, userId);
                        if (existing.size() > 0) {
                            acceptRandoms = ((SDialogue) existing.get(0)).getAcceptRandoms();
                        }
                    }

                    // These arrays are flattened to strings by Utils.getListAsString. The returned
                    // dialogue gets them back through KUtilsKt.splitCsv.
                    String guestAccs = Utils.getListAsString(object, "guestAccs");
                    String founderAccs = Utils.getListAsString(object, "founderAccs");
                    String lang = Utils.getListAsString(object, "lang");

                    ContentValues values = new ContentValues();
                    values.put("userId", userId);
                    values.put("founderAccs", founderAccs);
                    values.put("guestAccs", guestAccs);
                    values.put("favourite", favourite);
                    values.put("acceptRandoms", acceptRandoms);
                    values.put("spguest", spGuest);
                    values.put("spfounder", spFounder);
                    values.put("dialogueId", dialogueId);
                    values.put("lang", lang);

                    int secret = object.getBoolean("secret") ? 1 : 0;
                    values.put("secret", secret);

                    // With the filter on, a null last message becomes "". With it off, a null
                    // stays null and is stored as NULL.
                    if (Utils.isFilterEnabled()) {
                        if (lastMessage != null) {
                            if (Utils.containsBannedWord(lastMessage)) {
                                lastMessage = Utils.removeFilteredWords(lastMessage);
                            }
                        } else {
                            lastMessage = "";
                        }
                        guestName = Utils.removeFilteredWords(guestName);
                        if (founderName != null) {
                            founderName = Utils.removeFilteredWords(founderName);
                        }
                    }

                    // Decryption runs after filtering, on whatever text filtering left.
                    if (lastMessage != null) {
                        lastMessage = KUtilsKt.decryptIfEncrypted(lastMessage, dialogueId);
                    }

                    values.put("lastmessage", lastMessage);
                    values.put("guestname", guestName);
                    values.put("guestId", guestId);
                    values.put("founderId", founderId);
                    values.put("readbyguest", readByGuest);
                    values.put("readbyfounder", readByFounder);
                    values.put("updatedAtByClient", updatedAtTime);
                    values.put("createdAt", createdAtTime);
                    values.put("messagecount", messageCount);
                    values.put("isread", isRead);

                    if (joinedGroupAdmins != null) {
                        values.put("groupadmins", joinedGroupAdmins);
                    } else {
                        values.putNull("groupadmins");
                    }

                    if (founderName != null) {
                        values.put("foundername", founderName);
                    } else {
                        values.putNull("foundername");
                    }

                    values.put("pornfree", pornfree);
                    values.put("private", private_);
                    values.put("public", public_);
                    values.put("guestAvatar", guestAvatar);
                    values.put("founderAvatar", founderAvatar);
                    values.put("systemDialogue", 0);
                    values.put("flags", flags);
                    values.put("humanLink", humanLink);
                    values.put("topChat", topChat ? 1 : 0);
                    // isJoined is 1 when the caller says so or when the row being replaced was
                    // already marked joined.
                    values.put("isJoined", joined || joinFlags.isJoined(dialogueId) ? 1 : 0);

                    if (guest != null) {
                        values.put("guest", guest);
                    }

                    // With no sub type from the server, a dialogue whose raw private flag was set
                    // and that has accepted true is stored as PRIVATE_ACCEPTED. Otherwise the
                    // column is NULL.
                    String subType = object.getString("subType");
                    if (subType == null) {
                        boolean accepted = object.getBoolean("accepted");
                        if (privateFlag != 0 && accepted) {
                            subType = DialogueSubTypeKt.toName(DialogueSubType.PRIVATE_ACCEPTED);
                        }
                    }
                    if (subType != null) {
                        values.put("subType", subType);
                    } else {
                        values.putNull("subType");
                    }

                    // Unlike saveDialogue, the delete is scoped to this userId, so another user's
                    // copy of the dialogue, such as the top-chats one, is kept.
                    database.delete("dialogues", "dialogueId = ? and userId = ?", new String[]{dialogueId, userId});
                    database.insert("dialogues", null, values);

                    // The returned object carries a subset of what was stored. isRead, lang,
                    // joined, sub type, humanLink and the super mark are only in the row.
                    SDialogue dialogue = new SDialogue(
                            dialogueId,
                            founderId,
                            guestId,
                            lastMessage,
                            guestName,
                            readByGuest != 0,
                            readByFounder != 0,
                            updatedAt,
                            founderName,
                            createdAt,
                            messageCount,
                            flags
                    );

                    dialogue.setGroupAdmins(groupAdmins);
                    dialogue.setPornFree(pornfree != 0);
                    dialogue.setPrivate(private_);
                    dialogue.setPublic(public_);
                    dialogue.setGuest(guest);
                    dialogue.setSpFounder(spFounder);
                    dialogue.setSpGuest(spGuest);
                    dialogue.setFounderAvatar(founderAvatar);
                    dialogue.setGuestAvatar(guestAvatar);
                    dialogue.setFavourite(favourite);
                    dialogue.setAcceptRandoms(acceptRandoms);
                    dialogue.setGuestAccs(KUtilsKt.splitCsv(guestAccs));
                    dialogue.setFounderAccs(KUtilsKt.splitCsv(founderAccs));
                    dialogue.setSecret(secret != 0);
                    dialogue.setTopChat(topChat);

                    saved.add(dialogue);
                } catch (Exception e) {
                    // A failure on one object prints and moves on. Rows already written for
                    // earlier objects stay in the transaction.
                    e.printStackTrace();
                }
            }
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return saved;
    }

    /**
     * Hands the batch to DBHelperKt.insertDialogues with this user's stored join flags and
     * favourite ids. Both are read first, so existing states carry over.
     */
    public List mergeDialogues(List dialogues, String dialoguesConst, boolean isPrivate, boolean isPublic) {

        return DBHelperKt.insertDialogues(
                this.getWritableDatabase(),
                dialogues,
                dialoguesConst,
                isPrivate,
                isPublic,
                new JoinFlagList(getJoinFlags(dialoguesConst)),
                getFavouriteIds(dialoguesConst)
        );
    }

    /**
     * Rewrites names and preview text of the given dialogues in place for display, and returns the
     * same list. Nothing is written to the database.
     */
    public List decodeDialogueTexts(List dialogues, String dialoguesConst) {

        boolean filterEnabled = Utils.isFilterEnabled();

        if (dialogues != null && !dialogues.isEmpty()) {
            Iterator it = dialogues.iterator();

            while (it.hasNext()) {
                SDialogue dialogue = (SDialogue) it.next();
                String founderName = dialogue.getFounderName();
                String guestName = dialogue.getGuestName();

                String lastMessage = dialogue.getLastMessage();
                String founderId = dialogue.getFounderId();

                long updatedAt = dialogue.getUpdatedAt().getTime();

                int private_ = dialogue.getPrivate();

                String displayedMessage = "";

                // A null last message is treated as "", so it takes the normal preview path below.
                if (lastMessage == null) {
                    lastMessage = "";
                }

                boolean updateMessage = true;
                boolean filtered;

                if (filterEnabled) {

                    // In a private chat only the other party's name is filtered. If dialoguesConst
                    // is the founder, the guest name is filtered, otherwise the founder name is.
                    // Group and public chats filter both.
                    if (private_ == 1) {

                        if (founderId.equals(dialoguesConst)) {
                            if (Utils.containsBannedWord(guestName)) {
                                guestName = Utils.removeFilteredWords(guestName);
                            }
                        } else if (Utils.containsBannedWord(founderName)) {
                            founderName = Utils.removeFilteredWords(founderName);
                        }

                    } else {
                        if (Utils.containsBannedWord(guestName)) {
                            guestName = Utils.removeFilteredWords(guestName);
                        }
                        if (Utils.containsBannedWord(founderName)) {
                            founderName = Utils.removeFilteredWords(founderName);
                        }
                    }

                    if (Utils.containsBannedWord(lastMessage)) {
                        lastMessage = Utils.removeFilteredWords(lastMessage);
                    }
                    filtered = true;
                } else {
                    filtered = false;
                }

                // "[none]" leaves the preview empty and updateMessage true, so the preview is
                // cleared to "". Any other text becomes the preview, and is written back only when
                // filtering ran.
                if (lastMessage != null && !lastMessage.equals("[none]")) {
                    displayedMessage = lastMessage;
                    updateMessage = filtered;
                }

                if (displayedMessage.equals("[photo]")) {
                    displayedMessage = "New Photo";
                }

                if (displayedMessage.equals("[video]")) displayedMessage = "New Video";

                dialogue.setGuestName(guestName);
                dialogue.setFounderName(founderName);

                // Trace: with the filter off, a stored "[photo]" and a non-negative updatedAt, the
                // loop continues and the stored "[photo]" text is kept. With the filter on, the
                // mapped "New Photo" is set.
                if (0L <= updatedAt && !updateMessage) {
                    continue;
                }
                dialogue.setLastMessage(displayedMessage);
            }
        }

        return dialogues;
    }


    /**
     * Loads one message by dialogue and message id, or null. Null arguments, no match and more
     * than one match all give null.
     */
    public Message getMessage(String dialogueId, String dummyId) {
        if (dialogueId == null || dummyId == null) {
            return null;
        }

        Message message = null;

        String sql = "select * from messages where dialogue = ? and messageId = ?";
        String[] values = new String[]{dialogueId, dummyId};

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery(sql, values);
        int count = cursor.getCount();

        // Two rows sharing the id make count 2, and the method returns null rather than choosing
        // one.
        if (count == 1) {
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                try {
                    String sendersName = cursor.getString(cursor.getColumnIndex("receiver"));
                    String messageText = cursor.getString(cursor.getColumnIndex("message"));
                    String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                    String dialogue = cursor.getString(cursor.getColumnIndex("dialogue"));
                    long longdate = cursor.getLong(cursor.getColumnIndex("createdAt"));
                    Date date = new Date(longdate);
                    int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));

                    int priority = cursor.getInt(cursor.getColumnIndex("frompn"));
                    int blessed = cursor.getInt(cursor.getColumnIndex("blessed"));
                    int color = cursor.getInt(cursor.getColumnIndex("color"));

                    String hexColor = cursor.getString(cursor.getColumnIndex("hexColor"));

                    String dataUrl = cursor.getString(cursor.getColumnIndex("dataUrl"));

                    int isLive = cursor.getInt(cursor.getColumnIndex("live"));

                    int likes = cursor.getInt(cursor.getColumnIndex("likes"));
                    int liked = cursor.getInt(cursor.getColumnIndex("liked"));

                    int c = cursor.getInt(cursor.getColumnIndex("suspicious"));

                    // The image cache file written by saveMessages is checked first. The photo
                    // blob column, filled by saveParseMessage, is only the fallback.
                    byte[] photo = imageCache.readFile(dummyId);

                    if (photo == null) {
                        photo = cursor.getBlob(cursor.getColumnIndex("photo"));
                    }

                    String nickname = cursor.getString(cursor.getColumnIndex("giftsenderacc"));

                    String thumbUrl = cursor.getString(cursor.getColumnIndex("giftrecacc"));

                    String sendersName2 = cursor.getString(cursor.getColumnIndex("sendersname"));

                    // The looked-up id is passed as the message id. That is the id saveMessages
                    // then keys on when updateMessageLikes saves the message back.
                    Message message2 = new Message(
                            sendersName, null, messageText, dialogue, date, photo, dummyId
                    );

                    message = message2;

                    message2.setBlessed(blessed);
                    message2.setAvatar(avatar);
                    message2.setPriority(priority);
                    message2.setSenderId(senderId);
                    message2.setColor(color);
                    message2.setHexColor(hexColor);
                    message2.setDataUrl(dataUrl);

                    boolean live = isLive == 1;
                    message2.setLive(live);

                    boolean edited = c == 1;
                    message2.setSuspicious(edited);

                    message2.setGiftReceiverAccessories(thumbUrl);
                    message2.setGiftSenderAccessories(nickname);
                    message2.setSenderName(sendersName2);

                    message2.setLikes(likes);

                    boolean isLiked = liked == 1;
                    message2.setLiked(isLiked);

                    // A malformed accessories string throws to the row's catch. The message
                    // already built is still returned, without accessories.
                    String replies = cursor.getString(cursor.getColumnIndex("accesories"));
                    if (replies != null) {
                        JSONObject blessedObj = new JSONObject(replies);
                        JSONArray array = blessedObj.optJSONArray("uniqueArrays");

                        List friendsList = new ArrayList();
                        for (int i = 0; i < array.length(); i++) {
                            String friend = array.optString(i);
                            friendsList.add(friend);
                        }

                        message2.setAccessories(friendsList);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        cursor.close();
        return message;
    }

    /**
     * The offset is passed as the row limit to getMessagesSince, where 0 means no limit. The fixed
     * date takes every row created after that instant, plus rows with no date.
     */
    public List<Message> getMessages(String dialogueId, int offset) {
        return getMessagesSince(946684800000L, dialogueId, offset, false);
    }

    /**
     * Removes every row carrying this messageId, in any dialogue.
     */
    public void deleteMessageById(String messageId) {
        database = this.getWritableDatabase();
        database.delete("messages", "messageId = ?", new String[]{messageId});
    }

    /**
     * Starts an AsyncDBSizeManager task for the dialogue with this helper's context.
     */
    public void computeDbSize(String dialogueId) {
        new AsyncDBSizeManager(context, dialogueId).execute();
    }

    /**
     * On a new thread, trims a dialogue's cached messages down to about the 51 newest. A null id
     * returns at once.
     */
    public void trimOldMessages(final String dialogueId) {
        if (dialogueId == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                new Date().getTime();

                List messages = getMessages(dialogueId, 0);

                // Messages come newest first, so index 50 is the 51st newest. Trace: 60 messages
                // delete the 9 strictly older than that one, keeping indices 0 to 50 and any rows
                // sharing its timestamp. With 51 or fewer rows, nothing is deleted.
                if (messages.size() > 51) {
                    Message toDelete = (Message) messages.get(50);

                    String marker = String.valueOf(toDelete.getCreatedAt().getTime());

                    database = DBHelper.this.getWritableDatabase();
                    // Rows with a NULL createdAt never satisfy the comparison, so they are never
                    // trimmed.
                    database.delete("messages", "dialogue = ? and createdAt < ?", new String[]{dialogueId, marker});
                }
            }
        }).start();
    }

    /**
     * Updates the like count of a cached message and saves it back through saveMessages. It does
     * nothing when getMessage finds no single match.
     */
    public void updateMessageLikes(String messageId, String dialogueId, String likerId, int likes, Context context) {
        Message message = getMessage(dialogueId, messageId);
        if (message == null) return;
        // A message with no likes becomes 1 whatever likes says. Otherwise the given count
        // replaces the stored one.
        message.setLikes(message.getLikes() == 0 ? 1 : likes);

        ParseObject user = Utils.getCurrentUser();
        // liked is only ever turned on here, when the current user is the liker. A like by someone
        // else never clears it.
        if (user != null && user.getObjectId().equals(likerId)) {
            message.setLiked(true);
        }

        List list = new ArrayList();
        list.add(message);
        // fromParse true stores frompn 1, and the delete-then-insert in saveMessages replaces the
        // old row.
        saveMessages(list, true);
    }

    /**
     * Returns the most recently updated dialogue between a founder and a guest, as a list of at
     * most one element. Null ids return an empty list without a query.
     */
    public List<SDialogue> getLatestDialogue(String founderId, String guestId, boolean guestUsesName) {

        List dialogues = new ArrayList();

        if (founderId == null || guestId == null) {
            return dialogues;
        }

        // The column name is one of two fixed literals, so only the value is a bound parameter.
        // guestUsesName matches the guest column instead of guestId.
        String guestValue = guestUsesName ? "guest" : "guestId";

        String sql = "Select * from dialogues where founderId = ? and " + guestValue + " = ? order by updatedAtByClient desc limit 1";

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery(sql, new String[]{founderId, guestId});

        // An empty result has to be handled before the do-while, which reads the current row
        // before it ever moves.
        if (cursor.getCount() == 0) {
            cursor.close();
            return dialogues;
        }

        cursor.moveToFirst();

        do {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            String lastmessage = cursor.getString(cursor.getColumnIndex("lastmessage"));

            String guestname = cursor.getString(cursor.getColumnIndex("guestname"));
            boolean readbyguest = cursor.getInt(cursor.getColumnIndex("readbyguest")) != 0;
            boolean readbyfounder = cursor.getInt(cursor.getColumnIndex("readbyfounder")) != 0;
            Date updatedAt = new Date(cursor.getLong(cursor.getColumnIndex("updatedAtByClient")));
            String foundername = cursor.getString(cursor.getColumnIndex("foundername"));
            Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));

            long messagecount = cursor.getLong(cursor.getColumnIndex("messagecount"));
            int isread = cursor.getInt(cursor.getColumnIndex("isread"));

            int systemDialogue = cursor.getInt(cursor.getColumnIndex("systemDialogue"));

            String groupadminsStr = cursor.getString(cursor.getColumnIndex("groupadmins"));
            List groupadmins = null;
            if (groupadminsStr != null) {
                String[] array = TextUtils.split(groupadminsStr, ",");
                List list = new ArrayList(Arrays.asList(array));
                List array2 = Utils.decryptAll(list);

                groupadmins = array2;
            }

            String guest = cursor.getString(cursor.getColumnIndex("guest"));

            boolean pornfree = cursor.getInt(cursor.getColumnIndex("pornfree")) != 0;

            int spfounder = cursor.getInt(cursor.getColumnIndex("spfounder"));
            int spguest = cursor.getInt(cursor.getColumnIndex("spguest"));
            int public_ = cursor.getInt(cursor.getColumnIndex("public"));
            int private_ = cursor.getInt(cursor.getColumnIndex("private"));
            int founderAvatar = cursor.getInt(cursor.getColumnIndex("founderAvatar"));
            int guestAvatar = cursor.getInt(cursor.getColumnIndex("guestAvatar"));

            int favourite = cursor.getInt(cursor.getColumnIndex("favourite"));
            int acceptRandoms = cursor.getInt(cursor.getColumnIndex("acceptRandoms"));

            String guestAccs = cursor.getString(cursor.getColumnIndex("guestAccs"));
            String founderAccs = cursor.getString(cursor.getColumnIndex("founderAccs"));

            String lang = cursor.getString(cursor.getColumnIndex("lang"));

            int flags = cursor.getInt(cursor.getColumnIndex("flags"));

            int isJoinedInt = cursor.getInt(cursor.getColumnIndex("isJoined"));

            int topChatInt = cursor.getInt(cursor.getColumnIndex("topChat"));
            boolean topChat = topChatInt == 1;

            boolean isJoined = isJoinedInt == 1;

            boolean lastMessageIsSuper = cursor.getInt(cursor.getColumnIndex("lastMessageIsSuper")) == 1;

            String subTypeStr = cursor.getString(cursor.getColumnIndex("subType"));
            DialogueSubType subType = DialogueSubTypeKt.parseDialogueSubType(subTypeStr);

            // founderId comes from the argument, which the query has already matched. guestId
            // comes from the row, since the argument may have been a guest value rather than an
            // id.
            SDialogue dialogue = new SDialogue(
                    dialogueId,
                    founderId,
                    cursor.getString(cursor.getColumnIndex("guestId")),
                    lastmessage,
                    guestname,
                    readbyguest,
                    readbyfounder,
                    updatedAt,
                    foundername,
                    createdAt,
                    messagecount,
                    flags
            );

            dialogue.setIsRead(isread);
            dialogue.setGroupAdmins(groupadmins);
            dialogue.setPornFree(pornfree);
            dialogue.setPublic(public_);
            dialogue.setPrivate(private_);
            dialogue.setGuest(guest);
            dialogue.setSpFounder(spfounder);
            dialogue.setSpGuest(spguest);
            dialogue.setFounderAvatar(founderAvatar);
            dialogue.setGuestAvatar(guestAvatar);
            dialogue.setFavourite(favourite);
            dialogue.setAcceptRandoms(acceptRandoms);
            dialogue.setSystemDialogue(systemDialogue);

            dialogue.setGuestAccs(KUtilsKt.splitCsv(guestAccs));
            dialogue.setFounderAccs(KUtilsKt.splitCsv(founderAccs));
            dialogue.setLang(KUtilsKt.splitCsv(lang));

            dialogue.setJoined(isJoined);
            dialogue.setSubType(subType);
            dialogue.setTopChat(topChat);
            dialogue.setLastMessageIsSuper(lastMessageIsSuper);

            dialogues.add(dialogue);

        } while (cursor.moveToNext());

        cursor.close();

        return dialogues;
    }

    /**
     * Returns up to limit dialogue ids in which the given id is founder or guest.
     */
    public List getRecentDialogueIds(String founderId, int limit) {
        List dialogueIds = new ArrayList();

        database = this.getWritableDatabase();

        // Descending order, so the limit returns the most recently updated dialogues where the id
        // is founder or guest.
        String sql = "select dialogueId from dialogues where founderId = ? or guestId = ? order by updatedAtByClient desc limit ?";

        // The limit is bound as a string parameter. SQLite converts it to the integer LIMIT needs.
        Cursor cursor = database.rawQuery(sql, new String[]{founderId, founderId, String.valueOf(limit)});

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            dialogueIds.add(dialogueId);
        }

        cursor.close();

        return dialogueIds;
    }

    /**
     * Core message reader, newest first. The priority argument is a row limit, where 0 means none.
     * isWinner decides whether photo blobs are loaded. Every row is decoded in its own try, so a
     * bad row is dropped.
     */
    public List<Message> getMessagesSince(long date, String dialogueId, int priority, boolean isWinner) {
        new Date().getTime();

        List list = new ArrayList();

        // The date is inlined as a number, and rows with no createdAt are always included.
        String and = "(createdAt > " + date + " or createdAt is null)";
        String where = and;

        String[] array = new String[]{dialogueId};
        String identifier = dialogueId;

        // "all" drops the dialogue filter and passes null arguments, so every cached message is
        // read.
        if (identifier.equals("all")) {
            array = null;
        } else {
            where = "dialogue = ? and " + where;
        }

        String keyword = "select * from messages where " + where + " order by createdAt desc";

        // This one dialogue id is always capped at 20 rows, whatever limit was passed.
        if (identifier.equals("HEZzuu2iAP")) {
            priority = 20;
        }

        if (priority != 0) {
            keyword += " limit " + priority;
        }

        database = this.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(keyword, array);

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                try {
                    String sendersName = cursor.getString(cursor.getColumnIndex("receiver"));
                    String messageText = cursor.getString(cursor.getColumnIndex("message"));
                    String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                    String dialogue = cursor.getString(cursor.getColumnIndex("dialogue"));
                    long longdate = cursor.getLong(cursor.getColumnIndex("createdAt"));
                    Date date2 = new Date(longdate);

                    int blessed = cursor.getInt(cursor.getColumnIndex("blessed"));
                    int likes = cursor.getInt(cursor.getColumnIndex("likes"));

                    byte[] photo = null;

                    // Photo blobs are only loaded when isWinner is set. Otherwise every message is
                    // built with a null photo.
                    if (isWinner) {
                        try {
                            photo = cursor.getBlob(cursor.getColumnIndex("photo"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String dummyId = cursor.getString(cursor.getColumnIndex("dummyId"));
                    String messageId = cursor.getString(cursor.getColumnIndex("messageId"));

                    int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));

                    // The ID primary key, which grows with each insert, becomes the message's
                    // order.
                    int priority2 = cursor.getInt(cursor.getColumnIndex("ID"));
                    int priority3 = cursor.getInt(cursor.getColumnIndex("frompn"));
                    int color = cursor.getInt(cursor.getColumnIndex("color"));
                    String hexColor = cursor.getString(cursor.getColumnIndex("hexColor"));
                    cursor.getString(cursor.getColumnIndex("dataName"));
                    String dataUrl = cursor.getString(cursor.getColumnIndex("dataUrl"));

                    int isLive = cursor.getInt(cursor.getColumnIndex("live"));
                    int isLiked = cursor.getInt(cursor.getColumnIndex("liked"));

                    int c = cursor.getInt(cursor.getColumnIndex("suspicious"));

                    String nickname = cursor.getString(cursor.getColumnIndex("giftsenderacc"));

                    String thumbUrl = cursor.getString(cursor.getColumnIndex("giftrecacc"));

                    String realSender = cursor.getString(cursor.getColumnIndex("sendersname"));

                    Message msg = new Message(
                            sendersName,
                            null,
                            messageText,
                            dialogue,
                            date2,
                            photo,
                            messageId
                    );

                    // The stored dummyId column is handed to setReplyTo; the message id itself
                    // comes from the messageId column.
                    msg.setReplyTo(dummyId);
                    msg.setAvatar(avatar);
                    msg.setOrder(priority2);
                    msg.setPriority(priority3);
                    msg.setBlessed(blessed);
                    msg.setSenderId(senderId);
                    msg.setColor(color);
                    msg.setHexColor(hexColor);

                    // A NULL dataUrl becomes "none", so callers get a string, not null.
                    if (dataUrl == null) {
                        dataUrl = "none";
                    }

                    msg.setDataUrl(dataUrl);
                    msg.setLive(isLive == 1);

                    msg.setSuspicious(c == 1);

                    msg.setGiftSenderAccessories(nickname);

                    msg.setGiftReceiverAccessories(thumbUrl);

                    msg.setLikes(likes);

                    msg.setSenderName(realSender);

                    msg.setLiked(isLiked == 1);

                    try {
                        String replies = cursor.getString(cursor.getColumnIndex("accesories"));
                        if (replies != null) {
                            JSONObject blessedObj = new JSONObject(replies);
                            JSONArray array2 = blessedObj.optJSONArray("uniqueArrays");
                            List list2 = new ArrayList();
                            for (int i = 0; i < array2.length(); i++) {
                                String friend = array2.optString(i);
                                list2.add(friend);
                            }
                            msg.setAccessories(list2);
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }

                    list.add(msg);
                } catch (Exception e2) {
                    // A failure on one row drops that message only; the loop goes on.
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns the date stored for the dialogue in later_than, or null. saveLaterThan only inserts,
     * so several rows may exist, and the last one the cursor yields wins.
     */
    public Date getLaterThanDate(String dialogueId) {

        Date date = null;

        database = this.getReadableDatabase();

        Cursor cursor = database.rawQuery("select * from later_than where dialogueId = ?", new String[]{dialogueId});

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {

            long longdate = cursor.getLong(cursor.getColumnIndex("date"));
            date = new Date(longdate);

        }

        cursor.close();

        return date;
    }

    /**
     * Marks whole groups of dialogues read. The second argument is matched against the userId
     * column.
     */
    public void markDialoguesRead(String dialoguesConst, String dialogueId) {

        String sql2 = null;
        String[] array2 = null;

        // The group view selects non-private rows. The private view selects rows that are private
        // and not public.
        if (dialoguesConst.equals(context.getString(R.string.CHATS_GROUP))) {
            sql2 = "private = ? and userId = ?";
            array2 = new String[]{"0", dialogueId};
        } else if (dialoguesConst.equals(context.getString(R.string.CHATS_PRIVATE))) {
            sql2 = "public = ? and private = ? and userId = ?";
            array2 = new String[]{"0", "1", dialogueId};
        }

        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isread", 1);
        // If dialoguesConst matches neither string resource, the where clause and its arguments
        // stay null, and the update marks every dialogue row read.
        database.update("dialogues", values, sql2, array2);
    }

    /**
     * Sets isJoined on every row with the dialogueId, on a new thread. saveDialogues and
     * mergeDialogues then keep that flag through getJoinFlags.
     */
    public void markDialogueJoined(String dialogueId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database = DBHelper.this.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("isJoined", 1);

                    database.update("dialogues", values, "dialogueId = ?", new String[]{dialogueId});

                    Log.d("DBHelper", "updated isJoined prop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On a new thread, marks all rows of the dialogue read and clears the super mark that moved it
     * to the top of getDialogues.
     */
    public void markDialogueReadAsync(final String dialogueId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database = DBHelper.this.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("isread", 1);
                    values.put("lastMessageIsSuper", 0);

                    database.update("dialogues", values, "dialogueId = ?", new String[]{dialogueId});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On a new thread, deletes all stored push notifications of the dialogue, so
     * saveNotification's duplicate check starts empty.
     */
    public void deleteNotificationsAsync(final String dialogueId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                database = DBHelper.this.getWritableDatabase();
                database.delete("notifications", "dialogueId = ?", new String[]{dialogueId});
            }
        }).start();
    }

    /**
     * On a new thread, marks the order's purchase log completed, adds one attempt and appends the
     * message to its error text.
     */
    public void finishPurchaseLog(String productId, String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PurchLog log = getPurchLog(productId);

                log.incrementAttempts();

                // Errors accumulate in one string, separated by a newline and "|||". Example: "e1"
                // plus "e2" gives "e1\n|||e2".
                String errors = log.getMessage() + "\n|||" + message;

                database = DBHelper.this.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("completed", 1);
                values.put("errors", errors);
                values.put("retries", log.getAttempts());

                // If no purchlog row exists for the order, the update changes nothing.
                database.update("purchlog", values, "orderId = ?", new String[]{productId});
            }
        }).start();
    }

    /**
     * On a new thread, sets completed and success on the order's log. The callback, if any, then
     * runs on that thread with an empty string.
     */
    public void markPurchaseCompleted(String productId, CustomCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                database = DBHelper.this.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("completed", 1);
                values.put("success", 1);

                database.update("purchlog", values, "orderId = ?", new String[]{productId});

                if (callback != null) {
                    callback.onProgress("");
                }
            }
        }).start();
    }

    /**
     * Builds a PurchLog from the order's row. The last matching row wins, and a fresh PurchLog
     * comes back when there is none.
     */
    public PurchLog getPurchLog(String productId) {
        PurchLog log = new PurchLog();

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from purchlog where orderId = ?", new String[]{productId});

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {

            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
            String message = cursor.getString(cursor.getColumnIndex("errors"));

            int completed = cursor.getInt(cursor.getColumnIndex("completed"));
            int retries = cursor.getInt(cursor.getColumnIndex("retries"));
            int success = cursor.getInt(cursor.getColumnIndex("success"));
            long date = cursor.getLong(cursor.getColumnIndex("created"));

            log.setProductId(orderId);
            log.setMessage(message);
            log.setCompleted(completed);
            log.setSucceeded(success);
            log.setAttempts(retries);
            log.setDate(new Date(date));
        }

        cursor.close();

        return log;
    }

    /**
     * Returns one PurchLog per purchlog row, in cursor order.
     */
    public List getAllPurchLogs() {

        List logs = new ArrayList();

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from purchlog", null);

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {

            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
            String message = cursor.getString(cursor.getColumnIndex("errors"));

            int completed = cursor.getInt(cursor.getColumnIndex("completed"));
            int retries = cursor.getInt(cursor.getColumnIndex("retries"));
            int success = cursor.getInt(cursor.getColumnIndex("success"));
            long date = cursor.getLong(cursor.getColumnIndex("created"));

            PurchLog log = new PurchLog();

            log.setProductId(orderId);
            log.setMessage(message);
            log.setCompleted(completed);
            log.setSucceeded(success);
            log.setAttempts(retries);
            log.setDate(new Date(date));

            logs.add(log);

        }

        cursor.close();

        return logs;
    }

    /**
     * Removes all blocked-dialogue rows stored for the user. The messages blockDialogue deleted
     * stay deleted.
     */
    public void deleteBlockedDialogues(String senderId) {
        database = this.getWritableDatabase();
        database.delete("blocked_dialogues", "userId = ?", new String[]{senderId});
    }

    /**
     * Removes the profiles saved under profileId, that is the contacts getContacts lists, but
     * keeps the user's own profile row.
     */
    public void deleteProfilesFor(String profileId) {
        database = this.getWritableDatabase();
        database.delete("profiles", "belongsTo = ? and userId != ?", new String[]{profileId, profileId});
    }

    /**
     * Clears the online list of one dialogue, and so undoes earlier saveOnlineProfiles batches.
     * Failures are printed and dropped.
     */
    public void deleteOnline(String dialogueId) {
        try {
            database = this.getWritableDatabase();
            database.delete("online", "dialogue = ?", new String[]{dialogueId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the dialogue row for one user, then every cached message of the dialogue, whichever
     * users hold it.
     */
    public void deleteDialogue(String dialogueId, String dialogueConst) {
        database = this.getWritableDatabase();

        database.delete("dialogues",
                "dialogueId = ? and userId = ?",
                new String[]{dialogueId, dialogueConst});
        database.delete("messages",
                "dialogue = ?",
                new String[]{dialogueId});
    }

    /**
     * Deletes the user's own row for the dialogue, then moves the top-chats copy over to the
     * user's id. The user ends up with the top-chats version. It uses the shared database field as
     * an earlier call left it.
     */
    public void removeDialogueForUser(String dialogueId, String dialogueConst) {
        ContentValues values = new ContentValues();
        values.put("userId", dialogueConst);

        database.delete("dialogues",
                "dialogueId = ? and userId = ?",
                new String[]{dialogueId, dialogueConst});
        database.update("dialogues", values, "dialogueId = ? and userId = ?", new String[]{dialogueId, topChatsUserId});
    }

    /**
     * Replaces the text of the listed messages with "*****" in one transaction. Each list element
     * must be a String message id.
     */
    public void maskMessages(String dialogueId, List list) {
        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("message", "*****");

        database.beginTransaction();

        try {

            for (int i = 0; i < list.size(); i++) {

                String messageId = (String) list.get(i);

                String[] array2 = new String[]{dialogueId, messageId};
                database.update("messages", values, "dialogue = ? and messageId = ?", array2);
            }

            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes rows that were never given a server id, such as those saveParseMessage inserts.
     */
    public void deleteMessagesWithoutId() {
        database = this.getWritableDatabase();
        database.delete("messages", "messageId is null", null);
    }

    /**
     * Masks one message, but only when senderId matches as well as messageId.
     */
    public void maskMessage(String senderId, String messageId) {
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message", "*****");
        database.update("messages", values, "senderId = ? and messageId = ?", new String[]{senderId, messageId});
    }

    /**
     * Masks every cached message from the sender, in all dialogues.
     */
    public void maskMessagesBySender(String senderId) {
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message", "*****");
        database.update("messages", values, "senderId = ?", new String[]{senderId});
    }

    /**
     * Removes every dialogue row filed under this userId. Their messages stay.
     */
    public void deleteDialoguesForUser(String userId) {
        database = this.getWritableDatabase();
        database.delete("dialogues", "userId = ?", new String[]{userId});
    }

    /**
     * Keeps messages only for the user's relationWithPriority most recently updated dialogues, and
     * deletes the messages of all older ones. The same rule runs for the top-chats user's rows.
     */
    public void deleteOldMessages(String dialoguesConst, int relationWithPriority) {

        database = this.getWritableDatabase();

        // SQLite only accepts OFFSET after a LIMIT, so this large limit stands in for "all
        // remaining rows". Example: offset 30 deletes messages of dialogues 31 and up, newest
        // first.
        int limit = 1000000;

        String sql = "delete from messages where dialogue in (select dialogueId from dialogues where userId = ? order by updatedAtByClient desc limit " + limit + " offset " + relationWithPriority + ")";

        // The top-chats id is a fixed field value, so it is inlined; the user's id above is bound.
        String sql2 = "delete from messages where dialogue in (select dialogueId from dialogues where userId = '" + topChatsUserId + "' order by updatedAtByClient desc limit " + limit + " offset " + relationWithPriority + ")";

        database.execSQL(sql, new Object[]{dialoguesConst});
        database.execSQL(sql2);
    }

    /**
     * Clears the whole purchase log table.
     */
    public void deletePurchLogs() {
        database = this.getWritableDatabase();
        database.delete("purchlog", null, null);
    }

    /**
     * Adds one id to the blocked table under profileId through the batch method, which avoids
     * duplicates.
     */
    public void blockUser(String senderId, String profileId) {
        List list = new ArrayList();
        list.add(senderId);
        addBlockedIds(list, profileId);
    }

    /**
     * Removes the one blocked row for the pair.
     */
    public void unblockUser(String senderId, String profileId) {
        database = this.getWritableDatabase();

        String sql = "id = ? and belongsTo = ?";
        String[] values = new String[]{senderId, profileId};

        database.delete("blocked", sql, values);
    }

    /**
     * Records that the user may ban in the dialogue. It relies on the shared database field
     * already holding a handle, and does not check for duplicates.
     */
    public void addCanban(String dialogueId, String dialogueConst) {
        ContentValues values = new ContentValues();
        values.put("dialogueId", dialogueId);
        values.put("userId", dialogueConst);

        database.insert("canban", null, values);
    }

    /**
     * Removes the ban right, using the shared database field as an earlier call left it.
     * removeMembership sets that field first.
     */
    public void deleteCanban(String dialogueId, String dialogueConst) {
        database.delete("canban", "dialogueId = ? and userId = ?", new String[]{dialogueId, dialogueConst});
    }

    /**
     * Stars a dialogue: replaces any existing favourite row for the pair, then sets favourite on
     * every dialogues row with this dialogueId, whatever its userId.
     */
    public void addFavourite(String dialogueId, String profileId) {
        ContentValues values = new ContentValues();
        values.put("dialogueId", dialogueId);
        values.put("belongsTo", profileId);

        database = this.getWritableDatabase();

        String sql = "dialogueId = ? and belongsTo = ? ";
        String[] array2 = new String[]{dialogueId, profileId};
        database.delete("favourite_dialogues", sql, array2);

        database.insert("favourite_dialogues", null, values);

        ContentValues values2 = new ContentValues();
        values2.put("favourite", 1);

        // This update keeps cached rows in step at once. saveDialogue and saveDialogues read the
        // favourite table again on every rewrite.
        database.update("dialogues", values2, "dialogueId = ?", new String[]{dialogueId});
    }

    /**
     * Unstars a dialogue for profileId and clears the favourite flag on all rows of the dialogue.
     */
    public void unfavouriteDialogue(String dialogueId, String profileId) {
        ContentValues values = new ContentValues();
        values.put("dialogueId", dialogueId);
        values.put("belongsTo", profileId);

        database = this.getWritableDatabase();

        String sql = "dialogueId = ? and belongsTo = ? ";
        String[] array2 = new String[]{dialogueId, profileId};
        database.delete("favourite_dialogues", sql, array2);

        ContentValues values2 = new ContentValues();
        values2.put("favourite", 0);

        database.update("dialogues", values2, "dialogueId = ?", new String[]{dialogueId});
    }

    /**
     * Deletes all of profileId's favourites, then clears the favourite flag on every dialogue row
     * of every user.
     */
    public void unfavouriteAll(String profileId) {
        ContentValues values = new ContentValues();
        values.put("belongsTo", profileId);

        database = this.getWritableDatabase();

        String sql = " belongsTo = ? ";
        String[] array2 = new String[]{profileId};
        database.delete("favourite_dialogues", sql, array2);

        ContentValues values2 = new ContentValues();
        values2.put("favourite", 0);

        database.update("dialogues", values2, null, null);
    }

    /**
     * Lists the join state of each dialogue row stored under dialoguesConst. saveDialogues and
     * mergeDialogues wrap it in a JoinFlagList, so the flag survives their delete-and-reinsert.
     */
    private List getJoinFlags(String dialoguesConst) {
        List flags = new ArrayList();

        database = this.getWritableDatabase();

        try {
            String sql = "Select * from dialogues where userId = ?";
            String[] array = new String[]{dialoguesConst};

            Cursor cursor = database.rawQuery(sql, array);

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {

                String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));

                int joined = cursor.getInt(cursor.getColumnIndex("isJoined"));

                DialogueJoinFlag flag = new DialogueJoinFlag(dialogueId, joined == 1);

                flags.add(flag);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flags;
    }

    /**
     * Returns the dialogue ids where the user may ban, from the canban table.
     */
    public List<String> getCanbanDialogueIds(String dialoguesConst) {
        List ids = new ArrayList();

        database = this.getReadableDatabase();

        String sql = "select * from canban where userId = ?";

        Cursor cursor = database.rawQuery(sql, new String[]{dialoguesConst});

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("dialogueId"));
            ids.add(id);
        }

        cursor.close();

        return ids;
    }

    /**
     * Returns the ids of messages in the dialogue marked liked. Any failure gives the ids gathered
     * so far.
     */
    public List<String> getLikedMessageIds(String dialogueId) {
        List ids = new ArrayList();

        Cursor cursor = null;

        try {
            database = this.getReadableDatabase();

            cursor = database.rawQuery("select * from messages where dialogue = ? and liked = 1", new String[]{dialogueId});

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("messageId")));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Returns the dialogue's stored notifications, oldest date first. saveNotification uses it for
     * its duplicate check.
     */
    public List<NotificationObject> getNotifications(String dialogueId) {
        List notifications = new ArrayList();

        database = this.getReadableDatabase();

        String sql = "select * from notifications where dialogueId = ? order by date asc";
        String[] values = new String[]{dialogueId};

        Cursor cursor = database.rawQuery(sql, values);

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            String t = cursor.getString(cursor.getColumnIndex("title"));
            String m = cursor.getString(cursor.getColumnIndex("message"));
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));

            NotificationObject notif = new NotificationObject(t, m, dialogueId, id, date);

            notifications.add(notif);

        }

        cursor.close();

        return notifications;
    }

    /**
     * Returns the favourite dialogue ids stored under dialoguesConst. dialoguesConst must be
     * non-null.
     */
    public List<String> getFavouriteIds(String dialoguesConst) {

        database = this.getWritableDatabase();

        List ids = new ArrayList();

        // The top-chats user never has favourites, so its rows are always saved with favourite 0.
        if (!dialoguesConst.equals(topChatsUserId)) {
            Cursor cursor = database.rawQuery("select * from favourite_dialogues where belongsTo = ?", new String[]{dialoguesConst});

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {

                String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
                ids.add(dialogueId);

            }

            cursor.close();
        }

        return ids;
    }

    /**
     * Lists the profiles saved under profileId as contacts, leaving out the user's own row. Each
     * row is decoded in its own try, so a bad row is dropped.
     */
    public List getContacts(String profileId) {
        List contacts = new ArrayList();

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from profiles where belongsTo = ? and userId != ?", new String[]{profileId, profileId});

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            try {
                String profileName = cursor.getString(cursor.getColumnIndex("profileName"));
                String userId = cursor.getString(cursor.getColumnIndex("userId"));
                int age = cursor.getInt(cursor.getColumnIndex("age"));
                boolean female = cursor.getInt(cursor.getColumnIndex("female")) == 1;
                int karma = cursor.getInt(cursor.getColumnIndex("karma"));
                int antikarma = cursor.getInt(cursor.getColumnIndex("antikarma"));
                int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));
                int minKarma = cursor.getInt(cursor.getColumnIndex("minKarma"));
                int blessed = cursor.getInt(cursor.getColumnIndex("blessed"));

                // The final argument is a fixed type tag that marks every contact built here.
                Contact contact = new Contact(profileName, null, age, karma, antikarma, female, "ANTICHAT_CONTACT");
                contact.setUserId(userId);
                contact.setAvatar(avatar);
                contact.setMinKarma(minKarma);
                contact.setBlessed(blessed == 1);

                String accessories = cursor.getString(cursor.getColumnIndex("accesories"));
                if (accessories != null) {
                    JSONArray array = new JSONObject(accessories).optJSONArray("uniqueArrays");
                    List accessoriesList = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        accessoriesList.add(array.optString(i));
                    }
                    contact.setAccessories(accessoriesList);
                }

                contacts.add(contact);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        return contacts;
    }

    /**
     * Adds each id to the blockedby table under belongsTo in one transaction. Each pair is deleted
     * before its insert, so repeats leave one row.
     */
    public void addBlockedByIds(List list, String belongsTo) {
        database = this.getWritableDatabase();

        database.beginTransaction();

        try {

            for (int i = 0; i < list.size(); i++) {

                String value = (String) list.get(i);

                String[] array2 = new String[]{value, belongsTo};
                ContentValues values = new ContentValues();

                values.put("id", value);
                values.put("belongsTo", belongsTo);

                database.delete("blockedby", "id = ? and belongsTo = ?", array2);

                database.insert("blockedby", null, values);
            }

            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Single-id form of addBlockedByIds.
     */
    public void blockUserBy(String senderId, String profileId) {
        List list = new ArrayList();
        list.add(senderId);
        addBlockedByIds(list, profileId);
    }

    /**
     * Removes one blockedby row for the pair.
     */
    public void unblockUserBy(String senderId, String profileId) {
        database = this.getWritableDatabase();

        String sql = "id = ? and belongsTo = ?";
        String[] values = new String[]{senderId, profileId};

        database.delete("blockedby", sql, values);
    }

    /**
     * Same as addBlockedByIds, but for the blocked table.
     */
    public void addBlockedIds(List list, String belongsTo) {
        database = this.getWritableDatabase();

        database.beginTransaction();

        try {

            for (int i = 0; i < list.size(); i++) {

                String value = (String) list.get(i);

                String[] array2 = new String[]{value, belongsTo};
                ContentValues values = new ContentValues();

                values.put("id", value);
                values.put("belongsTo", belongsTo);

                database.delete("blocked", "id = ? and belongsTo = ?", array2);

                database.insert("blocked", null, values);
            }

            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the ids in the blocked table under dialoguesConst.
     */
    public List<String> getBlockedIds(String dialoguesConst) {

        database = this.getWritableDatabase();

        String sql = "Select * from blocked where belongsTo = ?";

        String[] array = new String[]{dialoguesConst};

        List ids = new ArrayList();

        Cursor cursor = database.rawQuery(sql, array);

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            ids.add(id);
        }

        cursor.close();

        return ids;
    }

    /**
     * Returns the ids in the blockedby table under dialoguesConst. Any failure gives the ids
     * gathered so far, and the cursor is always closed.
     */
    public List<String> getBlockedByIds(String dialoguesConst) {

        List ids = new ArrayList();

        database = this.getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("select * from blockedby where belongsTo = ?", new String[]{dialoguesConst});

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                ids.add(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Replaces stored prices per product label in one transaction. Each PriceObject element must
     * be a PriceObject.
     */
    public void savePrices(List prices) {

        database = this.getWritableDatabase();

        database.beginTransaction();

        try {
            for (Object object : prices) {
                PriceObject price = (PriceObject) object;

                ContentValues values = new ContentValues();
                String value1 = price.getLabel();
                String value2 = price.getCurrency();
                String value3 = price.getAmount();
                String value4 = price.getDiscount();
                long longValue = price.getTimestamp();

                // Getters land in differently named columns: price takes getCurrency, type takes
                // getAmount, currency takes getDiscount and micros takes getTimestamp.
                // getPricesByType reads the same pairs back.
                values.put("product", value1);
                values.put("price", value2);
                values.put("type", value3);
                values.put("currency", value4);
                values.put("micros", longValue);

                // Deleting by product first keeps one price row per product.
                database.delete("prices", "product = ?", new String[]{value1});

                database.insert("prices", null, values);
            }
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the prices whose type column equals the argument; savePrices fills that column from
     * getAmount.
     */
    public List getPricesByType(String type) {
        List prices = new ArrayList();

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from prices where type = ?", new String[]{type});

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String productId = cursor.getString(cursor.getColumnIndex("product"));
            String price = cursor.getString(cursor.getColumnIndex("price"));
            String type2 = cursor.getString(cursor.getColumnIndex("type"));
            String currency = cursor.getString(cursor.getColumnIndex("currency"));
            long micro = cursor.getLong(cursor.getColumnIndex("micros"));

            // The constructor gets the product and the value savePrices stored from getCurrency,
            // so the stored pairs round-trip.
            PriceObject price2 = new PriceObject(productId, price);
            price2.setAmount(type2);
            price2.setTimestamp(micro);
            price2.setDiscount(currency);

            prices.add(price2);
        }

        cursor.close();

        return prices;
    }

    /**
     * Returns the image blob stored for the sticker id, or null. When several rows match, the last
     * wins.
     */
    public byte[] getStickerImage(String name) {
        byte[] bytes = null;

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("select image from stickers where id = ?", new String[]{name});

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            try {
                bytes = cursor.getBlob(cursor.getColumnIndex("image"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        cursor.close();

        return bytes;
    }

    /**
     * Returns the avatar of the last cached message in the dialogue not sent by senderId, or 0
     * when there is none.
     */
    public int getAvatarOfSender(String dialogueId, String senderId) {
        int res = 0;

        database = this.getReadableDatabase();

        Cursor cursor = database.rawQuery("select avatar from messages where dialogue = ? and senderId != ?", new String[]{dialogueId, senderId});

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            res = cursor.getInt(cursor.getColumnIndex("avatar"));
        }

        cursor.close();

        return res;
    }

    /**
     * On a new thread, stores a receipt as Base64 of Base64 of the JSON's bytes, with Latin 'a'
     * and 'c' then swapped for Cyrillic letters.
     */
    public void saveReceiptAsync(final String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                database = DBHelper.this.getWritableDatabase();

                ContentValues values = new ContentValues();

                // NO_WRAP keeps each encoding on one line, so the stored value has no line breaks.
                String result = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
                result = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);

                result = swapLatinForCyrillic(result);

                values.put("receipt", result);

                database.insert("receipts", null, values);
            }
        }).start();
    }

    /**
     * Records an unprocessed purchase and returns the new row id. SQLiteDatabase.insert returns -1
     * on failure.
     */
    public long savePurchase(Gift gift) {
        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("product", gift.getProduct());
        values.put("orderId", gift.getOrderId());
        values.put("token", gift.getToken());
        values.put("processed", 0);

        return database.insert("purchase", null, values);
    }

    /**
     * Returns all purchases still marked processed 0, as Gift objects.
     */
    public List getUnprocessedPurchases() {

        List list = new ArrayList();

        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from purchase where processed = 0", null);

        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            String sku = cursor.getString(cursor.getColumnIndex("product"));
            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
            String token = cursor.getString(cursor.getColumnIndex("token"));

            int processed = cursor.getInt(cursor.getColumnIndex("processed"));

            // The product, token, order id and processed value come from the row; the two nulls
            // are fields this table does not store.
            Gift gift = new Gift(sku, null, null, token, orderId, processed);

            list.add(gift);

        }

        cursor.close();

        return list;
    }

    /**
     * Reads the unprocessed purchases on a new thread and passes the list to the callback on that
     * same thread. Callers must hop to the main thread before touching the UI.
     */
    public void fetchUnprocessedPurchases(final CustomCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List purchases = getUnprocessedPurchases();
                callback.onProgress(purchases);
            }
        }).start();
    }

    /**
     * On a new thread, marks processed the unprocessed purchases whose order ids are in the list.
     * Ids not currently unprocessed are ignored.
     */
    public void markPurchasesProcessed(final List orderIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database = DBHelper.this.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("processed", 1);

                    // Only currently unprocessed orders are updated, and each update is logged
                    // with its row count.
                    for (Gift gift : (List<Gift>) getUnprocessedPurchases()) {
                        String orderId = gift.getOrderId();
                        if (orderIds.contains(orderId)) {
                            int rowsUpdated = database.update("purchase", values, "orderId = ?", new String[]{orderId});
                            KUtilsKt.logWithTag("orders synchronized: " + rowsUpdated, "fail-safe-purchases");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Marks one purchase processed by order id and logs how many rows changed, which is 0 when the
     * order was never saved.
     */
    public void markGiftProcessed(Gift gift) {
        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("processed", 1);

        String orderId = gift.getOrderId();

        int rowsUpdated = database.update("purchase", values, "orderId = ?", new String[]{orderId});

        KUtilsKt.logWithTag("gift processed, updated in db: " + rowsUpdated, "fail-safe-purchases");

    }

    /**
     * On a new thread, adds a later_than row for the dialogue. It relies on the shared database
     * field already holding a handle, and date must be non-null.
     */
    public void saveLaterThan(final String dialogueId, final Date date) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("dialogueId", dialogueId);
                values.put("date", date.getTime());

                database.insert("later_than", null, values);
            }
        }).start();
    }

    /**
     * Joins all stored receipts into one string, each preceded by a blank line and "receipt:".
     * Empty or null rows are skipped.
     */
    public String getDecodedReceipts() {
        database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from receipts", null);

        cursor.moveToPosition(-1);

        String str = "";

        while (cursor.moveToNext()) {
            String receipt = cursor.getString(cursor.getColumnIndex("receipt"));

            if (receipt != null && !receipt.isEmpty()) {
                // The Cyrillic swap is undone first, because Base64 decoding only accepts its own
                // ASCII alphabet.
                byte[] data = Base64.decode(swapCyrillicForLatin(receipt).getBytes(), Base64.NO_WRAP);
                String text = new String(data);
                str += "\n\n" + "receipt:" + "\n";
                str += text;
            }
        }

        cursor.close();

        return str;
    }

    // The members below carry the names the callers use; most hand on to the method above that
    // does the same work.

    /**
     * Runs the local repair of the current user's stored dialogues (Utils.updateDialoguesInBackground).
     */
    public void syncDialogues(Activity activity) {
        // Works on every non-top-chat dialogue stored for the logged-in user, as returned by
        // getDialogues. With no user, it does nothing.
        ParseObject user = Utils.getCurrentUser();
        if (user != null) {
            Utils.updateDialoguesInBackground(getDialogues(user.getObjectId(), false, false), activity, user.getObjectId());
        }
    }

    /**
     * Every distinct dialogue id in the cache.
     */
    public List<String> getCachedChats() {
        return getCachedChatsFromList(null);
    }

    /**
     * The ids in chatIds that have a stored dialogue, or every stored dialogue id when chatIds is
     * null.
     */
    public List<String> getCachedChatsFromList(List<String> chatIds) {
        List<String> ids = new ArrayList<>();

        database = this.getReadableDatabase();

        // Ids are gathered from rows of every userId, and DISTINCT collapses a dialogue cached for
        // several users to one entry.
        Cursor cursor = database.rawQuery("select distinct dialogueId from dialogues", null);

        while (cursor.moveToNext()) {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            if (chatIds == null || chatIds.contains(dialogueId)) {
                ids.add(dialogueId);
            }
        }

        cursor.close();

        return ids;
    }

    /**
     * An opened dialogue is read, and its stored push notifications are dropped.
     */
    public void markDialogueOpened(String dialogueId) {
        markDialogueReadAsync(dialogueId);
        deleteNotificationsAsync(dialogueId);
    }

    /**
     * Marks only the given user's row of the dialogue read, synchronously. markDialogueReadAsync
     * marks every row.
     */
    public void markDialogueSeen(String dialogueId, String userId) {
        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isread", 1);

        database.update("dialogues", values, "dialogueId = ? and userId = ?", new String[]{dialogueId, userId});
    }

    /**
     * Membership is the user's right to ban in the chat (the canban rows); the chat stays.
     */
    public void removeMembership(String dialogueId, String userId) {
        // Fetching the handle first matters, because deleteCanban uses the shared field without
        // opening one.
        database = this.getWritableDatabase();
        deleteCanban(dialogueId, userId);
    }

    /**
     * Delete-then-add leaves exactly one users row for the id.
     */
    public void updateUserCache(String userId) {
        deleteUser(userId);
        addUser(userId);
    }

    /**
     * A friend is a profile row saved under the user (see getContacts); one row per userId.
     */
    public void addFriend(String friendId, String userId) {
        // Updates an existing profile row first, so a cached profile keeps its other columns. Only
        // when no row has the id is a bare row inserted with just userId and belongsTo.
        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("belongsTo", userId);

        if (database.update("profiles", values, "userId = ?", new String[]{friendId}) == 0) {
            values.put("userId", friendId);
            database.insert("profiles", null, values);
        }
    }

    /**
     * Keeps the cached profile, but no longer under any user.
     */
    public void removeFriend(String friendId) {
        // Clearing belongsTo leaves the row out of getContacts and deleteProfilesFor.
        database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.putNull("belongsTo");

        database.update("profiles", values, "userId = ?", new String[]{friendId});
    }

    /**
     * Called by SQLiteOpenHelper on first open of a new file. All tables are created in one pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Any version change drops only the dialogues table and recreates whatever is missing. Other
     * tables keep both rows and old columns, so a column added to their CREATE statements never
     * reaches an existing file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db = dropDialogues(db);
        createTables(db);
    }

    /**
     * Static so deleteUser can recreate missing tables on a live handle. IF NOT EXISTS makes
     * repeat calls harmless.
     */
    public static void createTables(SQLiteDatabase db) {
        // ID is an autoincrement key that getMessagesSince exposes as the message order. createdAt
        // holds epoch milliseconds.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(" +
                "liked INTEGER, " +
                "likedby VARCHAR, " +
                "likes INTEGER, " +
                "sendersname VARCHAR, " +
                "giftsenderacc VARCHAR, " +
                "giftrecacc VARCHAR, " +
                "suspicious INTEGER, " +
                "live INTEGER, " +
                "accesories VARCHAR, " +
                "dataName VARCHAR, " +
                "dataUrl VARCHAR, " +
                "color INTEGER, " +
                "senderId VARCHAR, " +
                "blessed INTEGER, " +
                "frompn INTEGER, " +
                "receiver VARCHAR, " +
                "message VARCHAR, " +
                "dialogue VARCHAR, " +
                "createdAt DATE, " +
                "photo BLOB, " +
                "dummyId VARCHAR, " +
                "messageId VARCHAR, " +
                "avatar INTEGER, " +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "hexColor VARCHAR);");
        // No column is unique. Uniqueness per dialogueId, or per dialogueId and userId, comes only
        // from the delete-then-insert in the save methods.
        db.execSQL("CREATE TABLE IF NOT EXISTS dialogues(" +
                "lang VARCHAR, " +
                "guestAccs VARCHAR, " +
                "founderAccs VARCHAR, " +
                "systemDialogue INTEGER, " +
                "secret INTEGER, " +
                "acceptRandoms INTEGER, " +
                "favourite INTEGER, " +
                "guestAvatar INTEGER, " +
                "founderAvatar INTEGER, " +
                "spguest INTEGER, " +
                "spfounder INTEGER, " +
                "private INTEGER, " +
                "public INTEGER, " +
                "founderId VARCHAR, " +
                "guestId VARCHAR, " +
                "dialogueId VARCHAR, " +
                "pornfree INTEGER, " +
                "groupadmins VARCHAR, " +
                "isread INTEGER, " +
                "founder VARCHAR, " +
                "guest VARCHAR, " +
                "lastmessage VARCHAR, " +
                "guestname VARCHAR, " +
                "readbyguest INTEGER, " +
                "readbyfounder INTEGER, " +
                "updatedAtByClient DATE, " +
                "foundername VARCHAR, " +
                "messagecount INTEGER, " +
                "userId VARCHAR, " +
                "topChat INTEGER, " +
                "createdAt DATE, " +
                "flags INTEGER, " +
                "humanLink VARCHAR, " +
                "isJoined INTEGER, " +
                "subType VARCHAR, " +
                "lastMessageIsSuper INTEGER" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS users(" +
                "userId VARCHAR" +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS adressbook(" +
                "owner VARCHAR, " +
                "contactNames VARCHAR, " +
                "contactPhones VARCHAR" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_dialogues(" +
                "dialogueId VARCHAR, " +
                "userId VARCHAR" +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications(" +
                "dialogueId VARCHAR, " +
                "title VARCHAR, " +
                "message VARCHAR, " +
                "id INTEGER, " +
                "date DATE" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS gifts(" +
                "userId VARCHAR, " +
                "roses INTEGER, " +
                "teddies INTEGER, " +
                "hearts INTEGER, " +
                "diamonds INTEGER" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS prices(" +
                "product VARCHAR, " +
                "price VARCHAR, " +
                "type VARCHAR, " +
                "micros INTEGER, " +
                "currency VARCHAR" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS favourite_dialogues(" +
                "dialogueId VARCHAR, " +
                "belongsTo VARCHAR" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS allowed_photo(" +
                "userId VARCHAR, " +
                "belongsTo VARCHAR" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS notification_queue(" +
                "title VARCHAR, " +
                "message VARCHAR , " +
                "dialogueId VARCHAR , " +

                " avatar INTEGER, " +

                " isPrivate INTEGER, " +
                " groupName VARCHAR, " +
                " userChannel INTEGER, " +

                " timeAdded DATE" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS receipts(" +
                "receipt VARCHAR" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS deletes(" +
                "dialogueId VARCHAR, " +
                "date DATE" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS canban(" +
                "dialogueId VARCHAR, " +
                "userId VARCHAR" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS online(" +
                "position VARCHAR, " +
                "priority INTEGER, " +
                "activity INTEGER, " +
                "showOnline VARCHAR, " +
                "updated DATE, " +
                "dialogue VARCHAR, " +
                "groupmod INTEGER, " +
                "online INTEGER, " +
                "globalmod INTEGER, " +
                "groupuser INTEGER, " +
                "founder INTEGER, " +
                "minKarma INTEGER, " +
                "accesories VARCHAR, " +
                "isVip INTEGER, " +
                "likesMale INTEGER, " +
                "likesFemale INTEGER, " +
                "blessed INTEGER, " +
                "teddies INTEGER, " +
                "diamonds INTEGER, " +
                "roses INTEGER, " +
                "hearts INTEGER, " +
                "isAdmin INTEGER, " +
                "karma INTEGER, " +
                "antikarma INTEGER, " +
                "profileName VARCHAR, " +
                "age INTEGER, " +
                "female INTEGER, " +
                "avatar INTEGER, " +
                "belongsTo VARCHAR, " +
                "userId VARCHAR" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS profiles(" +
                "exclusiveAvatar INTEGER, " +
                "antiTokens INTEGER, " +
                "minKarma INTEGER, " +
                "accesories VARCHAR, " +
                "isVip INTEGER, " +
                "likesMale INTEGER, " +
                "likesFemale INTEGER, " +
                "blessed INTEGER, " +
                "teddies INTEGER, " +
                "diamonds INTEGER, " +
                "roses INTEGER, " +
                "hearts INTEGER, " +
                "isAdmin INTEGER, " +
                "karma INTEGER, " +
                "antikarma INTEGER, " +
                "profileName VARCHAR, " +
                "age INTEGER, " +
                "female INTEGER, " +
                "avatar INTEGER, " +
                "belongsTo VARCHAR, " +
                "userId VARCHAR, " +
                "aboutMe VARCHAR" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS stickers(" +
                "image BLOB, " +
                "id VARCHAR" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS purchase(" +
                "product VARCHAR, " +
                "orderId VARCHAR, " +
                "token VARCHAR, " +
                "processed INTEGER" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS purchlog(" +
                "orderId VARCHAR, " +
                "success INTEGER, " +
                "completed INTEGER, " +
                "retries INTEGER, " +
                "errors VARCHAR, " +
                "created INTEGER" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS blocked (" +
                "id VARCHAR, " +
                "belongsTo VARCHAR" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS blockedby (" +
                "id VARCHAR, " +
                "belongsTo VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS purhcased_stickers (" +
                "name VARCHAR, " +
                "items VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS available_stickers (" +
                "name VARCHAR, " +
                "items VARCHAR, " +
                "price_tokens INTEGER, " +
                "price_karma INTEGER, " +
                "purchased INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS later_than(" +
                "dialogueId VARCHAR, " +
                "date DATE" +
                ")");

        // userId as primary key lets insertBanInfo replace a user's row with CONFLICT_REPLACE.
        // updatedAt is NOT NULL, so every insert must set it.
        db.execSQL("CREATE TABLE IF NOT EXISTS user_ban_info (" +
                "userId TEXT PRIMARY KEY, " +
                "isBannedNow INTEGER NOT NULL DEFAULT 0, " +
                "banDate INTEGER DEFAULT NULL, " +
                "updatedAt INTEGER NOT NULL" +
                ")"
        );
    }

    /**
     * File cache for message photo bytes keyed by message id. saveMessages writes it and
     * getMessage reads it before the photo column.
     */
    private final ImageMessageCache imageCache;

    /**
     * Set once by getInstance and then shared app-wide.
     */
    static private DBHelper sInstance;
    /**
     * Fixed userId under which top-chat dialogues are filed. deleteOldMessages, getFavouriteIds
     * and removeDialogueForUser treat it specially.
     */
    public final String topChatsUserId = "topchats";

    /**
     * Handle shared by every method and every background thread. Each method usually reassigns it
     * from getWritableDatabase or getReadableDatabase, and a few methods use it as left by an
     * earlier call.
     */
    private SQLiteDatabase database;

    /**
     * Application context. markDialoguesRead reads string resources from it, and computeDbSize
     * hands it to AsyncDBSizeManager.
     */
    private final Context context;

    /**
     * Private so instances only come from getInstance.
     */
    private DBHelper(Context context) {
        // Opens antichat.db with the default cursor factory. Raising the version number makes the
        // next open run onUpgrade.
        super(context, "antichat.db", null, 137);

        this.context = context;

        imageCache = new ImageMessageCache(context);
    }

}
