package chat.anti.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import chat.anti.asynctasks.POtoSMParser;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;
import chat.anti.repositories.PrefsRepository;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Utils {
    public static List dialogueList;
    public static Uri imageUri;
    private static ProgressDialog progressDialog;
    public static boolean isActive;
    private static ParseUser currentUser;
    private static String cachedText;
    private static long lastSyncTime;
    private static long lastCheckTime;
    private static long lastPollTime;
    private static long lastAlertTime;
    private static long lastRefreshTime;
    public static int counter;
    public static SDialogue currentDialogue;
    public static final List adminIds = Arrays.asList(new String[]{"ZY1Nl9w6MP", "r9xVQxTrYF", "ZegKL2s3nA"});
    public static boolean shouldSync = false;
    public static int pageNumber = 1;
    private static final List pendingItems = new ArrayList<>();
    private static final String[] storagePermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns a human-readable language name for the given language code.
     */
    public static String getLanguageName(String languageCode) {
        // Matching is case-insensitive; an unknown code is returned unchanged in its original
        // case. The code must not be null.
        String code = languageCode.toLowerCase();
        switch (code) {
            case "en":              languageCode = "English"; break;
            case "ru":              languageCode = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"; break;
            case "zh":              languageCode = "\u50b3\u7d71\u7684\u4e2d\u570b\u4eba"; break;
            case "zh_cn": case "zh-hans": languageCode = "\u7b80\u4f53\u4e2d\u6587"; break;
            case "fr":              languageCode = "Fran\u00e7ais"; break;
            // "zh" and "zh-hant" map to the same name.
            case "zh-hant":         languageCode = "\u50b3\u7d71\u7684\u4e2d\u570b\u4eba"; break;
            case "it":              languageCode = "Italiano"; break;
            case "de":              languageCode = "Deutsch"; break;
            case "es":              languageCode = "Espa\u00f1ol"; break;
            case "fi":              languageCode = "Suomi"; break;
            case "el":              languageCode = "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac"; break;
            case "cs":              languageCode = "\u010ce\u0161tina"; break;
            case "uk":              languageCode = "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430"; break;
            case "sk":              languageCode = "Sloven\u010dina"; break;
            case "sv":              languageCode = "Svenska"; break;
            case "ar":              languageCode = "\u0627\u0644\u0639\u0631\u0628\u064a\u0629"; break;
            case "ca":              languageCode = "Catal\u00e0"; break;
            case "da":              languageCode = "Dansk"; break;
            case "pt":              languageCode = "Portugu\u00eas"; break;
            case "nl":              languageCode = "Nederlands"; break;
            case "tr":              languageCode = "T\u00fcrk\u00e7e"; break;
            case "pl":              languageCode = "Polski"; break;
            case "ms":              languageCode = "Bahasa Melayu"; break;
            case "nb":              languageCode = "Norsk bokm\u00e5l"; break;
            case "ro":              languageCode = "Rom\u00e2n\u0103"; break;
            case "id":              languageCode = "Bahasa Indonesia"; break;
            case "th":              languageCode = "\u0e44\u0e17\u0e22"; break;
            case "hr":              languageCode = "Hrvatski"; break;
            case "ja":              languageCode = "\u65e5\u672c\u8a9e"; break;
            case "hu":              languageCode = "Magyar"; break;
            case "vi":              languageCode = "Ti\u1ebfng Vi\u1ec7t"; break;
            case "ko":              languageCode = "\ud55c\uad6d\uc5b4"; break;
            case "lv":              languageCode = "Latvie\u0161u"; break;
            case "he":              languageCode = "\u05e2\u05d1\u05e8\u05d9\u05ea"; break;
        }
        return languageCode;
    }

    public static List filterUniqueDialogues(List dialogues, String userId) {
        List filtered = new ArrayList<>();
        // dialogueList is rebuilt on every call and ends up holding the partner ids seen in
        // deduplicated dialogues. Null or empty input returns an empty list.
        dialogueList = new ArrayList<>();
        if (dialogues != null && !dialogues.isEmpty()) {
            Iterator it = dialogues.iterator();
            while (it.hasNext()) {
                SDialogue dialogue = (SDialogue) it.next();
                int postCount = dialogue.getPrivate();
                String posterId = dialogue.getCreatorId();
                String likerId = dialogue.getPartnerId();
                String comment = dialogue.getLastMessage();
                // Only private dialogues the user created whose last message carries the marker
                // are deduplicated: the first per partner id is kept, later ones dropped. All
                // others pass through.
                if (postCount == 1 && posterId != null) {
                    if (!posterId.equals(userId)) {
                        likerId = posterId;
                    }
                    if (!posterId.equals(userId) || comment == null || !comment.contains("\u00b1>")) {
                        filtered.add(dialogue);
                    } else if (!dialogueList.contains(likerId)) {
                        dialogueList.add(likerId);
                        filtered.add(dialogue);
                    } else {
                        dialogue.getLastMessage();
                    }
                } else {
                    filtered.add(dialogue);
                }
            }
        }
        return filtered;
    }

    public static List filterHiddenDialogues(List dialogues, String userId, Activity activity) {
        DBHelper dbHelper = DBHelper.getInstance(activity);
        List blockedIds = dbHelper.getBlockedIds(userId);
        List<SDialogue> filtered = dialogues;
        try {
            List filtered2 = new ArrayList();
            for (SDialogue dialogue : filtered) {
                if (!blockedIds.contains(dialogue.getDialogueId())) {
                    filtered2.add(dialogue);
                }
            }
            return filtered2;
        } catch (Exception e) {
            e.printStackTrace();
            return filtered;
        }
    }

    public static List filterDialoguesByAge(List list, ParseUser user) {
        boolean unverifiedPass;
        boolean tooYoungForUnverifiedAdult;
        boolean visible;
        ArrayList arrayList = new ArrayList();
        // With no user the input list itself is returned, not a copy.
        if (user == null) {
            return list;
        }
        int userAge = user.getInt("age");
        Iterator<SDialogue> iterator = list.iterator();
        while (iterator.hasNext()) {
            SDialogue dialogue = iterator.next();
            boolean defaultVisible = true;
            if (dialogue.getPrivate() == 1) {
                unverifiedPass = true;
            } else {
                unverifiedPass = false;
            }
            boolean hiddenPass = false;
            if (dialogue.getPinned() == 1) {
                hiddenPass = true;
            }
            // Private or pinned dialogues are always shown. Otherwise users aged 18 or over see
            // all, and younger users see only moderated dialogues whose title lacks "18+".
            if (unverifiedPass || hiddenPass) {
                tooYoungForUnverifiedAdult = false;
            } else {
                String title = dialogue.getTitle();
                if (userAge < 18) {
                    boolean hasAgeGate = title.contains("18+");
                    if (dialogue.isModerated()) {
                        tooYoungForUnverifiedAdult = !hasAgeGate;
                    } else {
                        tooYoungForUnverifiedAdult = false;
                    }
                } else {
                    tooYoungForUnverifiedAdult = defaultVisible;
                }
            }
            if (unverifiedPass || hiddenPass || tooYoungForUnverifiedAdult) {
                visible = true;
            } else {
                visible = false;
            }
            if (visible) {
                arrayList.add(dialogue);
            }
        }
        return arrayList;
    }

    public static List filterVisibleMessages(List list, String opponentId) {
        boolean notHidden;
        String myId;
        boolean toMe;
        ArrayList arrayList = new ArrayList();
        Message lastMessage = null;
        try {
            Iterator<Message> iterator = list.iterator();
            while (iterator.hasNext()) {
                lastMessage = iterator.next();
                if (lastMessage.isHidden()) {
                    notHidden = false;
                } else {
                    notHidden = true;
                }
                String fromId = lastMessage.getSenderId();
                String text = lastMessage.getText();
                // With no opponent id the current user's id is used; opponentId is then
                // overwritten with myId at the end of each pass, so this is resolved once.
                if (opponentId == null) {
                    ParseUser parseUser = currentUser;
                    if (parseUser == null) {
                        myId = opponentId;
                    } else {
                        myId = parseUser.getObjectId();
                    }
                } else {
                    myId = opponentId;
                }
                // A message is kept if not hidden, if sent by myId, by either of the two listed
                // ids, or if its text contains "APPEAL".
                toMe = notHidden;
                if (fromId != null && myId != null && fromId.equals(myId)) {
                    toMe = true;
                }
                if (fromId != null && fromId.equals("ZY1Nl9w6MP")) {
                    toMe = true;
                }
                if (fromId != null && fromId.equals("r9xVQxTrYF")) {
                    toMe = true;
                }
                if (text.contains("APPEAL")) {
                    toMe = true;
                }
                if (toMe) {
                    arrayList.add(lastMessage);
                }
                opponentId = myId;
            }
            // A non-empty input never yields an empty result: the last message is kept with its
            // text masked as "*****".
            if (arrayList.isEmpty() && lastMessage != null) {
                lastMessage.setText("*****");
                arrayList.add(lastMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    public static List sortMessagesByDate(List messages) {
        List<Message> messages2 = new ArrayList<>(messages);
        int messageCount = messages2.size();

        // Pairwise exchange, O(n^2) in the number of messages. Any comparison involving a null
        // date is skipped. The input list is copied, never reordered.
        for (int i = 0; i < messageCount; i++) {
            for (int j = i + 1; j < messageCount; j++) {
                Long firstDate = messages2.get(i).getDate() != null
                        ? messages2.get(i).getDate().getTime() : null;
                Long secondDate = messages2.get(j).getDate() != null
                        ? messages2.get(j).getDate().getTime() : null;
                if (firstDate != null && secondDate != null && firstDate > secondDate) {
                    Message temp = messages2.get(i);
                    messages2.set(i, messages2.get(j));
                    messages2.set(j, temp);
                }
            }
        }
        return messages2;
    }

    /**
     * Drops repeated service messages arriving within 3 seconds, and merges a server copy
     * of a message into the pending local copy (the one with a dummy id) sent by the same
     * sender with the same text within 25 seconds.
     */
    public static List removeDuplicateMessages(List list) {
        List result = new ArrayList<>();
        long lastServiceTime = 0L;
        String lastText = "";
        long lastPendingTime = 0L;
        String lastSenderId = "";
        int lastPendingIndex = 0;
        for (int index = 0; index < list.size(); index++) {
            Message message = (Message) list.get(index);
            boolean serviceMessage = message.isServiceMessage();
            long time = message.getDate().getTime();
            String senderId = message.getSenderId();
            String text = message.getText();
            boolean keep = true;
            // Service messages and those from this sender id are kept only if more than 3 seconds
            // after the last kept one; lastServiceTime starts at 0, so the first is always kept.
            if ((senderId != null && senderId.equals("sDQnEsu6TC")) || serviceMessage) {
                if (time - lastServiceTime > 3000L) {
                    result.add(message);
                    lastServiceTime = time;
                }
            } else {
                // A server copy (no dummy id) with the pending message's text and sender within 25
                // seconds either way gives its id to the pending entry and is dropped. The pending
                // record is not cleared, so further matching copies within the window are dropped
                // too.
                if (message.getDummyId() == null && text.equals(lastText) && lastSenderId.equals(senderId)) {
                    long difference = time - lastPendingTime;
                    if (difference > -25000L && difference < 25000L) {
                        ((Message) list.get(lastPendingIndex)).setMessageId(message.getMessageId());
                        ((Message) list.get(lastPendingIndex)).setDummyId(null);
                        keep = false;
                    }
                }
                // lastPendingIndex indexes the input list, not the result, which is why the merge
                // reads list.get above.
                if (message.getDummyId() != null) {
                    lastText = text;
                    lastPendingIndex = index;
                    lastPendingTime = time;
                    lastSenderId = senderId;
                }
                if (keep) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    public static void loadCurrentUser(UserCallback callback) {
        Activity activity;
        // The callback must be an Activity or a Fragment attached to one; otherwise this returns
        // without ever calling it.
        if (callback instanceof Activity) {
            activity = (Activity) callback;
        } else {
            activity = null;
        }
        if (callback instanceof Fragment) {
            activity = ((Fragment) callback).getActivity();
        }
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        if (Utils.currentUser == null) {
            Utils.currentUser = fetchCurrentUser();
        }
        PrefsRepository repository = PrefsRepository.getInstance();
        ParseUser user = Utils.currentUser;
        // With no cached user, a background login is attempted only when "remember" is set and
        // both stored credentials are non-empty; if not, the callback is never called.
        if (user == null) {
            boolean remembered = repository.isRemembered();
            String username = repository.getUsername();
            String password = repository.getPassword();
            if (remembered && !username.isEmpty() && !password.isEmpty()) {
                Activity loginActivity = activity;
                // The stored username is lowercased before login.
                ParseUser.logInInBackground(username.toLowerCase(), password, new LogInCallback() {
                    @Override
                    public void done(ParseUser loggedInUser, ParseException e) {
                        if (e == null) {
                            // Store first, then refresh the cached user, so deliverUser receives
                            // the stored user.
                            Utils.storeUser(loggedInUser, loginActivity);
                            Utils.setCurrentUser(Utils.fetchCurrentUser());
                            Utils.handleLogin(loginActivity);
                            Utils.deliverUser(callback, Utils.getStoredUser());
                            if (Utils.shouldSync) {
                                // The application context is used here so the database helper does
                                // not hold the activity.
                                DBHelper.getInstance(context).syncDialogues(loginActivity);
                            }
                        } else {
                            Utils.handleParseError(e, loginActivity);
                        }
                    }
                });
            }
        } else {
            deliverUser(callback, user);
            repository.setAvatar(Utils.currentUser.getInt("avatar"));
        }
    }

    public static void fetchMessages(String dialogueId, String userId, Activity activity, boolean isDeletion, boolean forceRefresh) {
        fetchMessagesWithOffset(dialogueId, userId, activity, isDeletion, forceRefresh, 0);
    }

    public static void fetchMessagesWithOffset(String dialogueId, String userId, Activity activity, boolean isDeletion, boolean forceRefresh, int offset) {
        DBHelper dbHelper = DBHelper.getInstance(activity);
        // The banner is shown on the calling thread before the fetch starts on a new thread.
        showBanner(activity);
        new Thread(new FetchMessagesTask(dbHelper, dialogueId, activity, userId, isDeletion, offset, forceRefresh)).start();
    }

    public static void sendConversationUpdate(String dialogueId, Context context, boolean recreate) {
        Intent intent = new Intent("chat.anti.CONV_UPDATE");
        intent.putExtra("dialogueId", dialogueId);
        intent.putExtra("forceRecreate", recreate);
        // From API 34 on, the intent is limited to one package, making it an explicit broadcast
        // rather than an implicit one.
        if (Build.VERSION.SDK_INT > 33) {
            intent.setPackage("com.antiland");
        }
        context.sendBroadcast(intent);
    }

    /**
     * Maps an uppercase letter to its Unicode regional indicator symbol; two of them side by side
     * render as a flag. Lowercase and other characters give an empty string.
     */
    private static String letterToFlagEmoji(char c) {
        switch (c) {
            case 'A': return "\uD83C\uDDE6";
            case 'B': return "\uD83C\uDDE7";
            case 'C': return "\uD83C\uDDE8";
            case 'D': return "\uD83C\uDDE9";
            case 'E': return "\uD83C\uDDEA";
            case 'F': return "\uD83C\uDDEB";
            case 'G': return "\uD83C\uDDEC";
            case 'H': return "\uD83C\uDDED";
            case 'I': return "\uD83C\uDDEE";
            case 'J': return "\uD83C\uDDEF";
            case 'K': return "\uD83C\uDDF0";
            case 'L': return "\uD83C\uDDF1";
            case 'M': return "\uD83C\uDDF2";
            case 'N': return "\uD83C\uDDF3";
            case 'O': return "\uD83C\uDDF4";
            case 'P': return "\uD83C\uDDF5";
            case 'Q': return "\uD83C\uDDF6";
            case 'R': return "\uD83C\uDDF7";
            case 'S': return "\uD83C\uDDF8";
            case 'T': return "\uD83C\uDDF9";
            case 'U': return "\uD83C\uDDFA";
            case 'V': return "\uD83C\uDDFB";
            case 'W': return "\uD83C\uDDFC";
            case 'X': return "\uD83C\uDDFD";
            case 'Y': return "\uD83C\uDDFE";
            case 'Z': return "\uD83C\uDDFF";
            default: return "";
        }
    }

    /**
     * Converts a user's object id into a numeric string.
     *
     * @param id - Object ID of user
     * @return converted ID string
     */
    private static String encodeUserId(String id) {
        // An id for which hasNoFormatting reports true is returned as it is, before any other rule
        // applies.
        if (hasNoFormatting(id)) {
            return id;
        }
        if (id.equals("sDQnEsu6TC")) {
            return "70000000000";
        }
        // Only the last 8 characters count, so ids that share their final 8 characters give the
        // same result.
        if (id.length() >= 8) {
            id = id.substring(id.length() - 8);
        }
        id = id.toLowerCase();

        int n = id.length();

        // Alphabet whose index gives each character's value
        String pattern = "0123456789abcdefghijklmnopqrstuvxywz";

        /* Stores the integer value
        of the string*/
        int out = 100000000;
        int v = 0;

        // Each character adds its alphabet index times a power of ten set by its position. For
        // "abc": 100000000 + 10*100 + 11*10 + 12*1 = 100001122. A character not in the alphabet
        // has index -1 and lowers the sum. With at most 8 characters and indices up to 35 the
        // total stays under about 489 million, inside int range.
        for (int i = 0; i < n; i++) {
            // Find the current character
            char ch = id.charAt(i);

            // Finding the index of ch
            int index = pattern.indexOf(ch);

            // Calculate out + (index * 10^(n - v - 1))
            out += index * (int) Math.pow(10.0, n - v - 1);
            v++;
        }

        return String.valueOf(out);
    }

    private static void updateDialogueStatus(final String eventId, final String posterId, final int unreadCount, final Context context) {
        // Runs on a new thread. Only the first matching dialogue is touched, and an unread count
        // is set only while that side's count is still zero.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DBHelper helper = DBHelper.getInstance(context);
                List<SDialogue> dialogues = helper.getDialogues(posterId, eventId);
                if (dialogues != null && !dialogues.isEmpty()) {
                    SDialogue dialogue = dialogues.get(0);
                    String hostId = dialogue.getCreatorId();
                    String memberId = dialogue.getPartnerId();
                    if (eventId.equals(hostId)) {
                        if (dialogue.getCreatorUnread() == 0) {
                            dialogue.setCreatorUnread(unreadCount);
                            helper.updateDialogue(dialogue, eventId);
                        }
                    } else if (eventId.equals(memberId) && dialogue.getPartnerUnread() == 0) {
                        dialogue.setPartnerUnread(unreadCount);
                        helper.updateDialogue(dialogue, eventId);
                    }
                }
            }
        }).start();
    }

    public static void sendBanScreenBroadcast(Activity activity) {
        Intent intent = new Intent("chat.anti.BAN_SCREEN");
        if (Build.VERSION.SDK_INT > 33) {
            intent.setPackage("com.antiland");
        }
        activity.sendBroadcast(intent);
    }

    public static void sendDialogueUpdate(Context context) {
        Intent intent = new Intent("chat.anti.DIAL_UPDATE");
        if (Build.VERSION.SDK_INT > 33) {
            intent.setPackage("com.antiland");
        }
        context.sendBroadcast(intent);
    }

    public static SProfile parseProfile(Map mapTransform) {
        String Ob;
        SProfile sProfile = new SProfile();
        // Absent keys leave SProfile defaults. The first value that fails to parse, or is null,
        // stops parsing; the fields read so far are kept and the partial profile is returned.
        try {
            if (mapTransform.containsKey("profileName")) sProfile.setProfileName(mapTransform.get("profileName").toString());
            if (mapTransform.containsKey("age")) sProfile.setAge(Integer.parseInt(mapTransform.get("age").toString()));
            if (mapTransform.containsKey("avatar")) sProfile.setAvatar(Integer.parseInt(mapTransform.get("avatar").toString()));
            if (mapTransform.containsKey("karma")) sProfile.setKarma(Integer.parseInt(mapTransform.get("karma").toString()));
            if (mapTransform.containsKey("isAdmin")) {
                // Boolean flags become 1 only for the exact text "true", else 0.
                Ob = "0";
                if (mapTransform.get("isAdmin").toString().equals("true")) Ob = "1";
                sProfile.setIsAdmin(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("female")) sProfile.setFemale(mapTransform.get("female").toString().equals("true"));
            if (mapTransform.containsKey("teddies")) sProfile.setTeddies(Integer.parseInt(mapTransform.get("teddies").toString()));
            if (mapTransform.containsKey("diamonds")) sProfile.setDiamonds(Integer.parseInt(mapTransform.get("diamonds").toString()));
            if (mapTransform.containsKey("roses")) sProfile.setRoses(Integer.parseInt(mapTransform.get("roses").toString()));
            if (mapTransform.containsKey("hearts")) sProfile.setHearts(Integer.parseInt(mapTransform.get("hearts").toString()));
            if (mapTransform.containsKey("blessed")) {
                Ob = "0";
                if (mapTransform.get("blessed").toString().equals("true")) Ob = "1";
                sProfile.setBlessed(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("likesFemale")) {
                Ob = "0";
                if (mapTransform.get("likesFemale").toString().equals("true")) Ob = "1";
                sProfile.setLikesFemale(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("likesMale")) {
                Ob = "0";
                if (mapTransform.get("likesMale").toString().equals("true")) Ob = "1";
                sProfile.setLikesMale(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("isVIP")) {
                Ob = "0";
                if (mapTransform.get("isVIP").toString().equals("true")) Ob = "1";
                sProfile.setVip(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("accessories")) sProfile.setAccessories((List) mapTransform.get("accessories"));
            if (mapTransform.containsKey("objectId")) sProfile.setObjectId(mapTransform.get("objectId").toString());
            if (mapTransform.containsKey("username")) sProfile.setUsername(mapTransform.get("username").toString());
            if (mapTransform.containsKey("position")) sProfile.setPosition(mapTransform.get("position").toString());
            if (mapTransform.containsKey("priority")) sProfile.setPriority(Integer.parseInt(mapTransform.get("priority").toString()));
            if (mapTransform.containsKey("activity")) sProfile.setActivity(Integer.parseInt(mapTransform.get("activity").toString()));
            if (mapTransform.containsKey("minKarma")) sProfile.setMinKarma(Integer.parseInt(mapTransform.get("minKarma").toString()));
            if (mapTransform.containsKey("showOnline")) sProfile.setShowOnline(mapTransform.get("showOnline").toString().equals("true"));
            if (mapTransform.containsKey("aboutMe")) sProfile.setAboutMe(mapTransform.get("aboutMe").toString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return sProfile;
    }

    public static void refreshUi(Activity activity) {
        // With an activity the refresh runs on its UI thread; without one the broadcast is sent on
        // the calling thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAll();
                }
            });
        } else {
            broadcastRefresh();
        }
    }

    static void setLastPollTime2(long pollTime) {
        lastPollTime = pollTime;
    }

    static void setLastAlertTime(long alertTime) {
        lastAlertTime = alertTime;
    }

    static void refreshAll() {
        broadcastRefresh();
    }

    static void notifyUser(Activity activity, String forceLsq) {
        calculateSubscriptionPrice(activity, forceLsq);
    }

    private static List filterBlockedMessages(List list, List blockedIds) {
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                Message message = (Message) it.next();
                String senderId = message.getSenderId();
                String status = message.getText();
                boolean isBlocked = false;
                if (blockedIds.contains(senderId)) {
                    isBlocked = true;
                }
                boolean isDeletedPlaceholder = false;
                // The masked "*****" placeholder from filterVisibleMessages is kept even when its
                // sender is blocked.
                if (status.equals("*****")) {
                    isDeletedPlaceholder = true;
                }
                if (!isBlocked || isDeletedPlaceholder) {
                    arrayList.add(message);
                }
            } else {
                return arrayList;
            }
        }
    }

    public static void startParserTask(List messages, String dialogueId, boolean isUpdate, Activity activity, List firstIds, List likedIds, List dislikedIds) {
        POtoSMParser parser = new POtoSMParser(messages, dialogueId, isUpdate, activity, firstIds);
        // Liked and disliked id lists are optional; null leaves the parser's own values in place.
        if (likedIds != null) {
            parser.setLikedIds(likedIds);
        }
        if (dislikedIds != null) {
            parser.setDislikedIds(dislikedIds);
        }
        parser.execute();
    }

    /**
     * Transform Parse Object into Message object
     *
     * @param messageObject - data provider
     * @return transformed Message instance
     */
    public static Message parseMessage(ParseObject messageObject, Activity activity) {
        String filterOwnerId = messageObject.getString("receiver");
        String senderId = messageObject.getString("senderId");
        String messageText = messageObject.getString("message");
        String eventId = messageObject.getString("dialogue");
        Date messageDate = messageObject.getCreatedAt();
        ParseFile photoFile = messageObject.getParseFile("photo");
        String messageId = messageObject.getObjectId();
        int senderStatus = messageObject.getInt("avatar");
        boolean isSpotlight = messageObject.getBoolean("blessed");
        String dummyId = null;

        // A message carrying a dummy id may have no server creation time yet, so its own
        // "createdAt" field is used instead.
        if (messageObject.has("dummyId")) {
            dummyId = messageObject.getString("dummyId");
            if (messageDate == null) {
                messageDate = messageObject.getDate("createdAt");
            }
        }
        byte[] photoData = null;
        // getData blocks until the file is fetched, so this method must not run on the main
        // thread. If the fetch fails, the message is built without photo data.
        if (photoFile != null) {
            try {
                photoData = photoFile.getData();
            } catch (ParseException parseException) {
                parseException.printStackTrace();
                handleParseError(parseException, activity);
            }
        }

        // The sender id is set separately below; the second constructor argument is left null.
        final Message newMessage = new Message(filterOwnerId, null, messageText, eventId, messageDate, photoData, messageId);
        if (null != dummyId) {
            newMessage.setDummyId(dummyId);
        }
        newMessage.setBlessed(isSpotlight ? 1 : 0);
        newMessage.setAvatar(senderStatus);
        newMessage.setSenderId(senderId);
        newMessage.setAccessories(messageObject.getList("accessories"));
        return newMessage;
    }

    static List mergeLists(List existingMessages, List parsedMessages) {
        return mergeMessageFields(existingMessages, parsedMessages);
    }

    public static void requestStoragePermission(Activity activity) {
        // Only write access is checked, but both permissions are requested. 0 is
        // PERMISSION_GRANTED; the request code is 4823, which is what the permission result
        // callback receives.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            ActivityCompat.requestPermissions(activity, storagePermissions, 5 * 1000 - 177);
        }
    }

}
