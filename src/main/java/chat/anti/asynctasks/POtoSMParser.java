/*
 * Converts server ParseObjects for one dialogue into Message objects, records bookkeeping through
 * DBHelper, then hands the result to AsyncMessagePersister. doInBackground runs toMessage on each
 * object and applies censoring and like flags. It also limits which texts containing "<#" are
 * kept, stores the newest creation date and masks the saved ids. setSavedIds and setLikedIds have
 * to be called before execute, because both lists are read only during the background step.
 * isGroup reaches the persister as its replace flag.
 */
package chat.anti.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.objects.Message;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class POtoSMParser extends AsyncTask {

    /**
     * Ids passed to maskMessages after parsing; a null or empty list skips masking.
     */
    List savedIds;
    /**
     * Ids whose messages get setLive(true) in toMessage; this is a different list from the stored
     * liked ids that drive setLiked.
     */
    List likedIds;
    private final List parseObjects;
    private final List messages;
    private final String dialogueId;
    private final boolean isGroup;
    private DBHelper dbHelper;
    private Activity activity;
    /**
     * Ids of messages whose text is replaced by "*****" during parsing.
     */
    private final List censored;

    public POtoSMParser(List parseObjects, String dialogueId, boolean isGroup, Activity activity, List censored) {
        this.parseObjects = parseObjects;
        this.messages = new ArrayList<>();
        this.dialogueId = dialogueId;
        this.isGroup = isGroup;
        this.activity = activity;
        this.censored = censored;
        dbHelper = DBHelper.getInstance(activity);
    }

    /**
     * Maps server fields onto Message setters with other names: "dummyId" to replyTo and the photo
     * URL to dataUrl.
     */
    public Message toMessage(ParseObject parseObject) {
        String receiver = parseObject.getString("receiver");
        String sender = parseObject.getString("sender");
        String message = parseObject.getString("message");
        String dialogueId = parseObject.getString("dialogue");
        Date createdAt = parseObject.getCreatedAt();
        String localId = parseObject.getObjectId();
        String replyTo = parseObject.getString("dummyId");
        String senderId = parseObject.getString("senderId");
        boolean suspicious = parseObject.getBoolean("suspicious");
        // The value starts as the "suspicious" flag and is replaced by "s" whenever "s" is
        // present: suspicious=true with s=false yields false.
        boolean edited = suspicious;
        if (parseObject.has("s")) {
            edited = parseObject.getBoolean("s");
        }
        int score = parseObject.getInt("avatar");
        int likes = parseObject.getInt("likes");
        int views = 0;
        // blessed may be a Boolean or an Integer: true gives 1, false gives 0, an Integer such as
        // 3 is kept as 3, and any other type gives 0.
        Object blessed = parseObject.get("blessed");
        if (blessed != null) {
            views = ((blessed instanceof Boolean && ((Boolean) blessed)) == true) ? 1 : 0;
            if (blessed instanceof Integer) views = (Integer) blessed;
        }
        int postition;
        // The local dialogueId falls back to the task's own, so the "[photo]" text below is set
        // only when both are null.
        if (dialogueId == null) dialogueId = this.dialogueId;
        postition = 0;
        // color defaults to 0 when the field is absent.
        if (parseObject.has("color")) postition = parseObject.getInt("color");
        String thumbUrl = "";
        String nickname = "";
        // For this fixed sender id with exactly six accessories, entries 0–2 are joined into the
        // gift-sender string and entries 3–5 into the gift-receiver string: [a,b,c,d,e,f] gives
        // "a,b,c" and "d,e,f". All other senders keep empty strings.
        if (senderId != null && senderId.equals("sDQnEsu6TC")) {
            List data2 = parseObject.getList("accessories");
            if (data2 != null && data2.size() == 6) {
                nickname = ((String) data2.get(0)) + "," + ((String) data2.get(1)) + "," + ((String) data2.get(2));
                thumbUrl = ((String) data2.get(3)) + "," + ((String) data2.get(4)) + "," + ((String) data2.get(5));
            }
        }
        Message messageObject = new Message(receiver, sender, message, dialogueId, createdAt, null, localId);
        messageObject.setAvatar(score);
        messageObject.setReplyTo(replyTo);
        messageObject.setBlessed(views);
        messageObject.setSenderId(senderId);
        messageObject.setColor(postition);
        messageObject.setSuspicious(edited);
        messageObject.setLikes(likes);
        messageObject.setGiftReceiverAccessories(thumbUrl);
        messageObject.setGiftSenderAccessories(nickname);
        if (likedIds != null && likedIds.contains(localId)) messageObject.setLive(true);
        if (dialogueId == null) {
            messageObject.setText("[photo]");
        }
        // The accessories list is kept for every sender, including the one split above.
        if (parseObject.has("accessories")) {
            messageObject.setAccessories(parseObject.getList("accessories"));
        }
        // The photo URL is passed through KUtilsKt.buildMediaUrl before it is stored; a file
        // without a URL leaves dataUrl unset.
        ParseFile photo = parseObject.getParseFile("photo");
        if (photo != null) {
            String url = photo.getUrl();
            if (url != null) messageObject.setDataUrl(KUtilsKt.buildMediaUrl(url));
        }
        if (parseObject.has("dummyPhotoData")) {
                byte[] data = parseObject.getBytes("dummyPhotoData");
                if (data != null) { messageObject.setPhoto(data); }
        }
        return messageObject;
    }

    public void setSavedIds(List ids) {
        savedIds = ids;
    }

    public void setLikedIds(List ids) { likedIds = ids; }

    @Override
    protected Object doInBackground(Object[] params) {
        if (parseObjects != null) {
            Date latestDate = null;
            ParseObject currentUser = Utils.getCurrentUser();
            // Stored liked ids are fetched once per batch rather than once per message.
            List storedLikedIds = dbHelper.getLikedMessageIds(dialogueId);
            for (Object parseObject: parseObjects) {
                Message temp = toMessage((ParseObject) parseObject);
                final String tempId = temp.getMessageId();
                String senderId = temp.getSenderId();
                // Censoring happens after toMessage, so the replaced text is what gets filtered
                // and persisted.
                if (censored != null && !censored.isEmpty() && censored.contains(tempId)) {
                    temp.setText("*****");
                }
                if (storedLikedIds.contains(tempId)) temp.setLiked(true);
                // Texts containing "<#" are kept only when the current user sent them; with no
                // logged-in user they are dropped.
                if (!temp.getText().contains("<#")) messages.add(temp);
                else {
                    if (currentUser != null && currentUser.getObjectId().equals(senderId)) messages.add(temp);
                }
                // Tracks the newest creation date, and a missing date counts as the current time:
                // a batch holding one dated message plus one undated message records now.
                Date latest = temp.getCreatedAt();
                if (latest == null) latest = new Date();
                if (latestDate == null || latest.after(latestDate)) latestDate = latest;
            }
            // Stored only when at least one object was parsed, so an empty batch leaves the saved
            // date untouched.
            if (latestDate != null) dbHelper.saveLaterThan(dialogueId, latestDate);

        }
        if (savedIds != null && !savedIds.isEmpty()) {
            dbHelper.maskMessages(dialogueId, savedIds);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Runs on the main thread after parsing; the persister then filters, saves and notifies on
        // the collected messages, with isGroup passed as its replace argument.
        new AsyncMessagePersister(messages,  dialogueId, isGroup, activity).execute();
    }
}
