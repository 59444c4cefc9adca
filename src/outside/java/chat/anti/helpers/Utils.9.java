package chat.anti.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import chat.anti.objects.AccesorieObject;
import chat.anti.objects.Message;
import chat.anti.objects.NewMessagesObject;
import chat.anti.objects.SDialogue;
import chat.anti.objects.SProfile;

import com.antiland.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    public static boolean enabled;
    private static ParseUser currentUser;
    private static long lastSyncTime = 0L;
    private static long lastRequestTime = 0L;
    public static int counter;
    public static boolean active;
    public static SDialogue currentDialogue;
    public final static List adminIds = Arrays.asList("ZY1Nl9w6MP", "r9xVQxTrYF", "ZegKL2s3nA");
    public final static List productIds = Arrays.asList("a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28");
    public static boolean canCallVideo = false;
    public static int apiVersion = 1;
    public static String status = "none";

    /**
     * Turns a pushed JSON payload into a Message. An "android" mask notice returns null, and so
     * does a payload with neither a receiver nor a gift field. A missing receiver, message,
     * dialogue, createdAt, blessed, senderId or objectId also yields null. A failure after the
     * Message is created returns it partly filled.
     */
    public static Message parseMessageFromJson(final JsonObject response, final Activity activity) {
        // handle android part
        if (response.has("android")) {
            try {
                // An "android" flag masks one stored message and never produces a Message. The
                // conversation update is sent only after the database change.
                if (response.get("android").getAsBoolean()) {
                    final String did = response.get("did").getAsString();
                    final String mid = response.get("mid").getAsString();

                    final DBHelper dbHelper = DBHelper.getInstance(activity);
                    List list = new ArrayList();
                    list.add(mid);
                    dbHelper.maskMessages(did, list);
                    sendConversationUpdate(did, activity, shouldRefresh());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        if (!response.has("receiver")) {
            // A gift payload without a receiver is shown as an in-app notification and also
            // returned as a system message.
            if (response.has("giftname") || response.has("gift")) {
                // display an in-app notification
                handleInAppNotification(response, activity, null);
                return buildGiftMessage(response);
            }
        } else {
            Message messageObject = null;
            try {
                String receiverId = response.get("receiver").getAsString();
                String senderId = "none";
                if (response.has("sender")) {
                    senderId = response.get("sender").getAsString();
                }
                String messageString = response.get("message").getAsString();
                String threadId = response.get("dialogue").getAsString();
                Date createdAt = new Date(response.get("createdAt").getAsLong());
                // A createdAt of 0 is treated as missing and replaced by the current time.
                if (createdAt.getTime() == 0L)
                    createdAt = new Date();

                int avatar = response.has("avatar") ? response.get("avatar").getAsInt() : 0;
                int blessed = response.get("blessed").getAsBoolean() ? 1 : 0;
                String senderObjectId = response.get("senderId").getAsString();
                // JsonElement.toString keeps the JSON quotes around a string. Every double quote
                // is removed, including any inside the name.
                String sendersName = response.has("sendersName") ? response.get("sendersName").toString().replace("\"","") : "Anonymous";
                int color = response.has("color") ? response.get("color").getAsInt() : 0;
                boolean s = response.has("s") ? response.get("s").getAsBoolean() : false;
                String objectId = response.get("objectId").getAsString();
                boolean highlighted = response.has("highlighted") ? response.get("highlighted").getAsBoolean() : false;
                boolean superMessage = response.has("super") ? response.get("super").getAsBoolean() : false;
                messageObject = new Message(receiverId, senderId, messageString, threadId, createdAt, null, objectId);
                messageObject.setAvatar(avatar);
                messageObject.setBlessed(blessed);
                messageObject.setSenderId(senderObjectId);
                messageObject.setColor(color);
                messageObject.setS(s);
                messageObject.setSendersName(sendersName);
                messageObject.setHighlighted(highlighted);
                messageObject.setSuperMessage(superMessage);
                if (response.has("mediaUrl")) {
                    messageObject.setMediaUrl(response.get("mediaUrl").getAsString());
                }
                // Only messages from these sender values are marked as system messages. Only they
                // keep the sender and receiver accessory arrays that the gift image is drawn from.
                if (senderId.equals("70000000000") || senderObjectId.equals("sDQnEsu6TC")) {
                    messageObject.setSystemMessage(true);
                    if (response.has("receiverAcc")) {
                        messageObject.setReceiverAccessories(response.get("receiverAcc").getAsJsonArray().toString());
                    }
                    if (response.has("senderAcc")) {
                        messageObject.setSenderAccessories(response.get("senderAcc").getAsJsonArray().toString());
                    }
                }
                List<String> accessories = new ArrayList<>();
                if (response.has("accessories")) {
                    JsonArray accessoryList = response.get("accessories").getAsJsonArray();
                    if (accessoryList != null && !accessoryList.isEmpty()) {
                        for (int i = 0; i < accessoryList.size(); i++) {
                            // Each accessory id has its quotes stripped the same way. The list is
                            // set only when non-empty, so an empty array leaves the accessories
                            // unset.
                            String accString = accessoryList.get(i).toString().replace("\"", "");
                            accessories.add(accString);
                        }
                        messageObject.setAccessories(accessories);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return messageObject;
        }

        return null;
    }

    private static Message buildGiftMessage(JsonObject response) {
        // Needs a gift name, a dialogue and a signed-in user; otherwise it returns null. The
        // message is addressed to currentUser. A missing receiverName, senderName, senderAva,
        // receiverAva, objectId or karma throws, and null is returned.
        if (response.has("giftname") && response.has("dialogue") && currentUser != null) {
            Message messageObject = null;
            try {
                String threadId = response.get("dialogue").getAsString();
                String giftName = response.get("giftname").getAsString();
                String receiver = response.get("receiverName").getAsString();
                String senderName = response.get("senderName").getAsString();
                int senderAvatar = response.get("senderAva").getAsInt();
                int receiverAvatar = response.get("receiverAva").getAsInt();
                String objectId = response.get("objectId").getAsString();
                Date createdAt;
                Date today = new Date();
                try {
                    JsonElement je = response.get("createdAt");
                    if (je instanceof JsonPrimitive) {
                        String primitive = ((JsonPrimitive) je).getAsString();
                        if (primitive != null) {
                            // Expects an ISO-8601 UTC string with milliseconds. Any other shape, a
                            // non-primitive value, or a parse error falls back to the current
                            // time.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date createdAt2 = format.parse(primitive);
                            createdAt = (Date)createdAt2;
                        } else {
                            createdAt = today;
                        }
                    } else {
                        createdAt = today;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    createdAt = today;
                }
                String giftEmoji = Utils.getGiftEmoji(giftName);
                int coins = response.get("karma").getAsInt();
                if (senderName == null) {
                    senderName = "Anonymous";
                }
                if (receiver == null) {
                    receiver = "Anonymous";
                }
                messageObject = new Message(currentUser.getObjectId(), "sDQnEsu6TC", senderName + " >> " + giftEmoji + " >> " + receiver + " (+\u20ad" + coins + ")<\n" + "[" + giftName + "]" + "[" + senderAvatar + "]" + "[" + receiverAvatar + "]", threadId, createdAt, null, objectId);
                messageObject.setAvatar(2002);
                messageObject.setSenderId("sDQnEsu6TC");
                messageObject.setSendersName(senderName);
                messageObject.setSystemMessage(true);
                if (response.has("receiverAcc")) {
                    messageObject.setReceiverAccessories(response.get("receiverAcc").getAsJsonArray().toString());
                }
                if (response.has("senderAcc")) {
                    messageObject.setSenderAccessories(response.get("senderAcc").getAsJsonArray().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return messageObject;
        }
        return null;
    }

    public static boolean hasStoragePermission2(Context context) {
        // From API 33 on, true is returned without checking any storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean containsAccessory(List<AccesorieObject> accessories, String accessory) {
        boolean shouldShow = false;
        for (AccesorieObject object : accessories) {
            String objectId = object.getId();
            // Accessories are compared in the form "type_id"; type "A" with id "7" gives "A_7".
            String andId = object.getType() + "_" + objectId;
            if (accessory.equals(andId))
                return true;
        }
        return shouldShow;
    }

    public static void updateDialoguesInBackground(final List<SDialogue> dialogues, final Activity activity, final String currentUserId) {
        if (dialogues == null || dialogues.isEmpty() || currentUserId == null) return;
        // Runs on a new thread for every call, and errors are only printed. The caller must not
        // change the dialogues list while the thread iterates it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(activity);
                    for (SDialogue dialogue : dialogues) {
                        // Only type 1 dialogues are repaired, and only on the side that belongs to
                        // the current user and has avatar 0.
                        if (dialogue.getType() == 1) {
                            String currentSender = dialogue.getSenderId();
                            String currentReceiver = dialogue.getReceiverId();
                            int receiverAvatar = dialogue.getReceiverAvatar();
                            int senderAvatar = dialogue.getSenderAvatar();
                            boolean isTheSender = false;
                            if (currentUserId.equals(currentSender) && senderAvatar == 0) {
                                isTheSender = true;
                            }
                            boolean isTheReceiver = false;
                            if (currentUserId.equals(currentReceiver) && receiverAvatar == 0) {
                                isTheReceiver = true;
                            }
                            // id whose profile avatar is looked up below
                            if (!isTheSender)
                                currentReceiver = "";
                            if (!isTheReceiver)
                                currentSender = currentReceiver;
                            if (isTheSender || isTheReceiver) {
                                final String threadId = dialogue.getDialogueId();
                                // The avatar seen in this thread's messages is preferred, and the
                                // profile avatar is the fallback. Changes go to a copy that is
                                // then saved. Nothing is saved when both sources give 0.
                                int correctAvatar = dbHelper.getAvatarOfSender(threadId, currentUserId);
                                SDialogue sDialogue = dialogue.copy();
                                if (correctAvatar != 0) {
                                    if (isTheSender) {
                                        sDialogue.setSenderAvatar(correctAvatar);
                                    } else if (isTheReceiver) {
                                        sDialogue.setReceiverAvatar(correctAvatar);
                                    }
                                    dbHelper.saveDialogue(sDialogue, currentUserId);
                                    continue;
                                }
                                int correctAvatar2 = dbHelper.getProfileAvatar(currentSender);
                                if (correctAvatar2 != 0) {
                                    sDialogue = dialogue.copy();
                                    if (isTheSender) {
                                        sDialogue.setSenderAvatar(correctAvatar2);
                                    } else if (isTheReceiver) {
                                        sDialogue.setReceiverAvatar(correctAvatar2);
                                    }
                                    dbHelper.saveDialogue(sDialogue, currentUserId);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    // Sends a broadcast that the inbox should pop.
    public static void sendDialoguePopBroadcast(Context context) {
        if (context == null)
            return;
        Intent intent = new Intent("chat.anti.DIAL_POP_LOCAL");
        // Above API 33 the explicit package limits delivery to that package. Below it the
        // broadcast is implicit.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        context.sendBroadcast(intent);
    }

    // Locale-aware price parser
    public static BigDecimal parseLocalizedNumber(String price) throws java.text.ParseException {
        // Get the default locale
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());

        // If format supports BigDecimal, enable it
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }

        // Everything except digits, '.' and ',' is removed, so currency symbols, spaces and a
        // minus sign are dropped and the result is never negative. For example, "US$ 4.99" becomes
        // "4.99", which is 4.99 in an English locale. The device locale decides whether '.' or ','
        // is the decimal separator. Throws ParseException when nothing parseable is left.
        String result = price.replaceAll("[^\\d.,]", "");

        return (BigDecimal) format.parse(result);
    }

    public static void addButtonDialogues(Activity activity) {
        if (currentUser == null)
            return;

        String startChat = activity.getString(R.string.START_A_CHAT);
        String withStrangers = activity.getString(R.string.WITH_STRANGERS);
        String findMoreChats = activity.getString(R.string.FIND_MORE_CHATS);
        String discoverChats = activity.getString(R.string.DISCOVER_CHATS);

        // The two button rows use fixed timestamps 1 ms and 2 ms after the epoch. This makes them
        // older than any real dialogue and keeps the start row before the find row.
        SDialogue sDialogue = new SDialogue(startChat, startChat, startChat, withStrangers, startChat, true, true, new Date(1L), startChat, new Date(1L), 0L, 0);
        sDialogue.setStartChatButton(1);
        sDialogue.setFindChatsButton(0);
        sDialogue.setIsButton(1);
        sDialogue.setIsLocal(1);
        SDialogue sDialogue2 = new SDialogue(findMoreChats, findMoreChats, findMoreChats, discoverChats, findMoreChats, true, true, new Date(2L), findMoreChats, new Date(2L), 0L, 0);
        sDialogue2.setStartChatButton(0);
        sDialogue2.setFindChatsButton(1);
        sDialogue2.setIsButton(1);
        sDialogue2.setIsLocal(1);

        DBHelper dbHelper = DBHelper.getInstance(activity);
        long startTime = (new Date()).getTime();

        List dialogues1 = dbHelper.getDialoguesById(sDialogue.getDialogueId(), currentUser.getObjectId());
        List dialogues2 = dbHelper.getDialoguesById(sDialogue2.getDialogueId(), currentUser.getObjectId());
        // Each button row is saved only if no dialogue with its id exists for this user, so
        // repeated calls add nothing.
        if (dialogues1 == null || dialogues1.isEmpty())
            dbHelper.saveDialogue(sDialogue, currentUser.getObjectId());
        if (dialogues2 == null || dialogues2.isEmpty())
            dbHelper.saveDialogue(sDialogue2, currentUser.getObjectId());

        Log.i("PERFORMANCE", "add button dialogues method took " + ((new Date()).getTime() - startTime));
    }

    public static String getAntiChatDirectory(String type, Context context) {
        String baseFilePath;

        //if external media, use this path
        if (isExternalStorageWritable())
            baseFilePath = Environment.getExternalStorageDirectory().getPath() + "/Documents/AntiChat/" + type;
        else
            baseFilePath = context.getFilesDir().getAbsolutePath() + "/Documents/AntiChat/" + type;

        File baseFileDir = new File(baseFilePath);
        boolean created = true;
        // The path is returned even when mkdirs fails; the result is only logged.
        if (!baseFileDir.exists())
            created = baseFileDir.mkdirs();
        Utils.logMessage("creating directory: " + baseFilePath + "\ncreated: " + created);
        return baseFilePath;
    }

    public static boolean isDebuggable(Context ctx) {
        // Reflects the debuggable flag of the installed build.
        return ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Copies only the keys present on the user. A read error stops the copying, and the partly
     * filled profile is still returned.
     */
    public static SProfile profileFromUser(ParseUser currentUser) {
        SProfile pro = new SProfile();
        try {
            pro.setObjectId(currentUser.getObjectId());
            if (currentUser.containsKey("profileName")) {
                pro.setProfileName(currentUser.getString("profileName"));
            }
            if (currentUser.containsKey("age")) {
                pro.setAge(currentUser.getInt("age"));
            }
            if (currentUser.containsKey("avatar")) {
                pro.setAvatar(currentUser.getInt("avatar"));
            }
            if (currentUser.containsKey("rating")) {
                pro.setRating(currentUser.getInt("rating"));
            }
            if (currentUser.containsKey("isAdmin")) {
                pro.setIsAdmin(currentUser.getBoolean("isAdmin") ? 1 : 0);
            }
            if (currentUser.containsKey("female")) {
                pro.setFemale(currentUser.getBoolean("female"));
            }
            if (currentUser.containsKey("artifacts")) {
                List artifacts = currentUser.getList("artifacts");
                // artifacts is used only when it has exactly four entries, in the order roses,
                // teddies, hearts, diamonds.
                if (artifacts.size() == 4) {
                    pro.setRoses((Integer) artifacts.get(0));
                    pro.setTeddies((Integer) artifacts.get(1));
                    pro.setHearts((Integer) artifacts.get(2));
                    pro.setDiamonds((Integer) artifacts.get(3));
                }
            }
            if (currentUser.containsKey("blessed")) {
                pro.setBlessed(currentUser.getBoolean("blessed") ? 1 : 0);
            }
            if (currentUser.containsKey("likesFemale")) {
                pro.setLikesFemale(currentUser.getBoolean("likesFemale") ? 1 : 0);
            }
            if (currentUser.containsKey("likesMale")) {
                pro.setLikesMale(currentUser.getBoolean("likesMale") ? 1 : 0);
            }
            if (currentUser.containsKey("isVIP")) {
                pro.setIsVip(currentUser.getBoolean("isVIP") ? 1 : 0);
            }
            if (currentUser.containsKey("accessories")) {
                List accessories = currentUser.getList("accessories");
                pro.setAccessories(accessories);
            }
            if (currentUser.containsKey("username")) {
                String username = currentUser.getString("username");
                pro.setUsername(username);
            }
            if (currentUser.containsKey("minKarma")) {
                int minKarma = currentUser.getInt("minKarma");
                pro.setMinKarma(minKarma);
            }
            if (currentUser.containsKey("antiTokens")) {
                pro.setAntiTokens(currentUser.getInt("antiTokens"));
            }
            if (currentUser.containsKey("exclusiveAvatar")) {
                pro.setExclusiveAvatar(currentUser.getInt("exclusiveAvatar"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pro;
    }

    public static String getPlayStoreUrl(Activity activity) {
        String packageName = "com.antiland";

        // Return the URL of the app on the Play Store
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static boolean isMediaMessage(String text) {
        // Only a prefix counts here, while the media check in buildNewMessagesObject uses
        // contains. A null text throws.
        return text.startsWith("[photo]") || text.startsWith("[video]");
    }

    private static List mergeMessageFields(final List list, final List allSelectedMessages) {
        for (int i = 0, nListSize = list.size(); i < nListSize; i++) {
            ParseObject innerObj = (ParseObject) list.get(i);
            String innerObjId = innerObj.getObjectId();
            for (Object messageWrapper : allSelectedMessages) {
                Message messageObject = ((Message) messageWrapper);
                String id = messageObject.getObjectId();
                if (innerObjId.equals(id)) {
                    // if the avatar field does not exists, then populate:
                    if (!innerObj.has("avatar"))
                        innerObj.put("avatar", messageObject.getAvatar());
                    List accessories = messageObject.getAccessories();
                    if (!innerObj.has("accesories") && accessories != null)
                        innerObj.put("accesories", accessories);
                    String dialogueId = messageObject.getDialogueId();
                    if (!innerObj.has("dialogue") && dialogueId != null)
                        innerObj.put("dialogue", dialogueId);
                    if (!innerObj.has("blessed"))
                        innerObj.put("blessed", messageObject.getBlessed());
                    if (!innerObj.has("color"))
                        innerObj.put("color", messageObject.getColor());
                    String receiver = messageObject.getReceiverId();
                    if (!innerObj.has("receiver") && receiver != null)
                        innerObj.put("receiver", receiver);
                    String sender = messageObject.getSenderId();
                    if (!innerObj.has("sender") && sender != null)
                        innerObj.put("sender", sender);
                    if (!innerObj.has("senderId") && sender != null)
                        innerObj.put("senderId", sender);
                    String messageText = messageObject.getMessage();
                    if (!innerObj.has("message") && messageText != null)
                        innerObj.put("message", messageText);
                    String dummyId = messageObject.getDummyId();
                    if (!innerObj.has("dummyId") && dummyId != null)
                        innerObj.put("dummyId", dummyId);
                }
            }
        }
        return list;
    }

    /**
     * Merges newly fetched messages into the current list. Returns the merged list together with
     * the number of appended and replaced messages. currentMessages itself is not modified, and a
     * null list counts as empty. newMessages must not be null, and every message in it needs a
     * non-null body.
     */
    public static NewMessagesObject buildNewMessagesObject(List currentMessages, List newMessages, Context context, Activity activity) {
        // The below code deals with adding and syncing new messages to the list
        if (currentMessages == null)
            currentMessages = new ArrayList();

        List copyOfCurrentMessages = new ArrayList(currentMessages);
        int nNewCount = 0;
        int appendedMessageCount = 0;
        // build a list with all the ids to check against below
        List lookUp = new ArrayList();
        for (Object msgObj : copyOfCurrentMessages) {
            Message message = (Message) msgObj;
            String id = message.getObjectId();
            String text = message.getDummyId();
            // A message is keyed by its dummy id when it has one, and by its object id otherwise.
            // A locally sent message and its server echo with the same dummy id therefore count as
            // one.
            lookUp.add(text != null ? text : id);
        }
        // append the new messages to the list
        for (Object objMessage : newMessages) {
            Message sMessage = (Message)objMessage;
            String id = sMessage.getObjectId();
            String text = sMessage.getDummyId();
            String refToCheck = text != null ? text : id;
            // Only unseen keys are appended, and appendedMessageCount counts them. The sync loop
            // below also walks these appended entries.
            if (!lookUp.contains(refToCheck)) {
                copyOfCurrentMessages.add(sMessage);
                appendedMessageCount++;
            }
        }
        int nFinalSize = copyOfCurrentMessages.size();

        // sync the messages of the list with the matching new messages
        for (int i = 0; i < nFinalSize; i++) {
            Message copyOfcurrentMessage = (Message) copyOfCurrentMessages.get(i);
            String id = copyOfcurrentMessage.getObjectId();
            String text = copyOfcurrentMessage.getDummyId();
            byte[] newPayload = copyOfcurrentMessage.getMediaData();
            String action = copyOfcurrentMessage.getMediaUrl();

            for (Object sObjM : newMessages) {
                Message serverMessage = (Message) sObjM;
                String newId = serverMessage.getObjectId();
                byte[] payloadInformation = serverMessage.getMediaData();
                String newMessageBody = serverMessage.getMessage();
                String newText = serverMessage.getDummyId();
                String action1 = serverMessage.getMediaUrl();
                boolean isNewMessageMedia = newMessageBody.contains("[photo]") || newMessageBody.contains("[video]");

                boolean t0 = text != null && text.equals(newText);
                boolean t1 = id != null && id.equals(newId);
                // mediaUrl is compared with equals, so both local and server messages must carry a
                // non-null URL. "none" means no media.
                boolean t2 = (newPayload == null && payloadInformation != null) ||
                        (newPayload != null && payloadInformation != null && id == null && newId != null) ||
                        (action.equals("none") && !action1.equals("none"));
                boolean t4 = newMessageBody.equals("*****");
                boolean t5 = text != null && newText != null && id == null && newId != null;
                // A match on either the dummy id or the object id copies the send status, read
                // status and media URL, even when the message itself is not replaced.
                if (t1 || t0) {
                    copyOfcurrentMessage.setSendStatus(serverMessage.getSendStatus());
                    copyOfcurrentMessage.setReadStatus(serverMessage.getReadStatus());
                    copyOfcurrentMessage.setMediaUrl(action1);
                    // The server copy replaces the local one in three cases. The first is when the
                    // ids match and the server copy brings media data or a media URL the local one
                    // lacks. The second is when the ids match and the server body is "*****". The
                    // third is when a local message that had only a dummy id now has a server id;
                    // for media this case also needs the new data or URL. Only the first
                    // replacement per message is counted, which is why the loop breaks.
                    if ((t1 && t2) || (t1 && t4) || (t5 && !isNewMessageMedia) || (t5 && isNewMessageMedia && t2)) {
                        copyOfCurrentMessages.set(i, serverMessage);
                        nNewCount++;
                        break;
                    }
                }
            }
        }
        // manage duplicate subsequent messages due to coming from two places simultaneously
        List copyFinalMessages = new ArrayList(copyOfCurrentMessages);
        List uniqueMessages = new ArrayList();
        List checkagainst = new ArrayList();
        // The first pass keeps the first message for each dummy id. Messages without a dummy id
        // are always kept.
        for (Object msgObj : copyFinalMessages) {
            Message sMessage = (Message) msgObj;
            String id = sMessage.getDummyId();
            if (id != null) {
                if (!checkagainst.contains(id)) {
                    checkagainst.add(id);
                    uniqueMessages.add(sMessage);
                }
            } else {
                uniqueMessages.add(sMessage);
            }
        }

        List copyUnique = new ArrayList(uniqueMessages);
        List lastCheckAgainst = new ArrayList();
        List finalListReally = new ArrayList();
        // The second pass does the same by object id, so the earlier position in the list wins
        // over a later duplicate.
        for (Object msgObj : copyUnique) {
            Message sMessage = (Message) msgObj;
            String id = sMessage.getObjectId();
            if (id != null) {
                if (!lastCheckAgainst.contains(id)) {
                    lastCheckAgainst.add(id);
                    finalListReally.add(sMessage);
                } else {
                    Log.i("utils", "duplicate id found, removed");
                }
            } else {
                finalListReally.add(sMessage);
            }
        }

        // decode the gift messages; messages without a sender are left out
        List finalCopy = new ArrayList(finalListReally);
        List resultMessages = new ArrayList();
        for (Object msgObj : finalCopy) {
            Message msg = (Message) msgObj;
            String senderId = msg.getSenderId();
            if (senderId != null) {
                if (senderId.equals("sDQnEsu6TC")) {
                    String text = msg.getMessage();
                    // Gift text from buildGiftMessage puts the visible line before "<\n" and the
                    // image data after it. Only the sender id checked above is decoded this way. A
                    // marker at index 0, or no marker at all, leaves the message as it is.
                    int firstIndexOf = text.indexOf("<\n");
                    if (firstIndexOf > 0) {
                        String msgTxt = text.substring(0, firstIndexOf);
                        String informationString = text.substring(firstIndexOf + 2);
                        // The text after the marker has the form "[gift][senderAva][receiverAva]".
                        // Dropping the outer brackets and splitting on "][" gives three parts:
                        // "[rose][12][34]" becomes "rose", "12" and "34". Indexes 0 to 2 are read,
                        // so the text must hold at least three groups.
                        String[] accessoriesArr = informationString.substring(1, informationString.length() - 1).split("]\\[");
                        byte[] sendObjectData = buildGiftImage(accessoriesArr[0], accessoriesArr[1], accessoriesArr[2], context, activity, msg.getSenderAccessories(), msg.getReceiverAccessories());
                        // Without image data the message still gets its display text and the
                        // system flag.
                        if (sendObjectData != null)
                            msg.setMediaData(sendObjectData);
                        msg.setDisplayText(msgTxt);
                        msg.setSystemMessage(true);
                    }
                }
                resultMessages.add(msg);
            }
        }

        NewMessagesObject newMessagesObj = new NewMessagesObject(resultMessages, appendedMessageCount, nNewCount);
        return newMessagesObj;
    }

    private static int phoneNumberToInt(String phoneString) {
        String digitsOnly = extractDigits(phoneString);
        if (digitsOnly.equals("70000000000"))
            return -1;
        int z = 300;
        if (hasNoFormatting(phoneString)) {
            String lastNinePhone = extractDigits(phoneString).trim();
            while (lastNinePhone.length() > 9) {
                lastNinePhone = lastNinePhone.substring(1);
            }
            if (!lastNinePhone.isEmpty())
                z = Integer.parseInt(lastNinePhone);
        }

        if (z < 300)
            return z;
        int len = digitsOnly.length();
        if (len >= 9)
            digitsOnly = digitsOnly.substring(digitsOnly.length() - 9);
        else {
            digitsOnly = "0000000000".substring(len + 1) + digitsOnly;
        }

        Double l = Double.parseDouble(digitsOnly);
        int n = (int)(l / 3.344481E06);

        return n;
    }

    public static boolean hasNoFormatting(String phone) {
        String onlyDigits = extractDigits(phone);
        // True when extractDigits leaves the length unchanged.
        return phone.length() == onlyDigits.length();
    }

    /**
     * Unlike profileFromUser, the counters here come from separate diamonds, teddies, roses and
     * hearts keys, and female defaults to false when absent.
     */
    public static SProfile profileFromParseObject(ParseObject object) {
        SProfile profile = new SProfile();

        String profileName = object.getString("profileName");
        int age = object.getInt("age");
        boolean isFemale = object.has("female") ? object.getBoolean("female") : false;
        int avatar = object.getInt("avatar");
        int exclusiveAvatar = object.getInt("premiumAvatar");
        int rating = object.getInt("rating");
        // A null or empty name becomes "Anonymous".
        if (profileName == null || profileName.isEmpty())
            profileName = "Anonymous";
        int isAdmin = object.getBoolean("isAdmin") ? 1 : 0;

        int diamonds = object.getInt("diamonds");
        int teddies = object.getInt("teddies");
        int roses = object.getInt("roses");
        int hearts = object.getInt("hearts");

        int blessed = object.getBoolean("blessed") ? 1 : 0;

        int likesFemale = object.getBoolean("likesFemale") ? 1 : 0;

        int likesMale = object.getBoolean("likesMale") ? 1 : 0;

        int isVIP = object.getBoolean("isVIP") ? 1 : 0;
        // For a VIP the shown avatar is replaced by premiumAvatar, which is also stored on its
        // own.
        if (isVIP == 1)
            avatar = exclusiveAvatar;

        profile.setTeddies(teddies);
        profile.setDiamonds(diamonds);
        profile.setRoses(roses);
        profile.setHearts(hearts);
        // Set props
        profile.setBlessed(blessed);
        profile.setLikesFemale(likesFemale);
        profile.setLikesMale(likesMale);
        profile.setIsVip(isVIP);
        profile.setPremiumAvatar(exclusiveAvatar);

        profile.setProfileName(profileName);
        profile.setAge(age);
        profile.setFemale(isFemale);
        profile.setAvatar(avatar);
        profile.setRating(rating);
        profile.setIsAdmin(isAdmin);
        profile.setObjectId(object.getObjectId());

        return profile;
    }

}
