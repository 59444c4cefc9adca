/*
 * Saves a batch of messages to the database in the background, then refreshes screens and raises
 * notifications on the main thread. doInBackground optionally filters the batch for the current
 * user and saves it, passing the replace flag through. For a single message it also updates the
 * dialogue row, unless that dialogue is the one currently open. onPostExecute reaches the activity
 * only through a weak reference, so a collected activity is skipped for the refresh and the
 * conversation broadcast.
 */
package chat.anti.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import chat.anti.helpers.DBHelper;
import chat.anti.helpers.Utils;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.objects.Message;

import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.List;

public class AsyncMessagePersister extends AsyncTask {

    /**
     * Weak reference so that a queued task does not keep a finished activity alive; each use calls
     * get() again.
     */
    private final WeakReference activityRef;
    private final ParseUser currentUser;
    private final DBHelper dbHelper;
    private List messages;
    private final boolean replace;
    private final String dialogueId;
    private boolean notify = false;

    public AsyncMessagePersister(List messages, String dialogueId, boolean replace, Activity activity) {

        this.messages = messages;
        this.dialogueId = dialogueId;
        this.replace = replace;
        activityRef = new WeakReference<>(activity);
        dbHelper = DBHelper.getInstance(activity);
        currentUser = Utils.getCurrentUser();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        if (Utils.isFilterEnabled()) {
            if (currentUser != null) messages = Utils.filterVisibleMessages(messages, currentUser.getObjectId());
        }
        if (!messages.isEmpty()) dbHelper.saveMessages(messages, replace);
        // Only a batch of exactly one message is treated as a live arrival, and only then can
        // notify become true.
        if (messages.size() == 1) {

            Message localMessageObject = (Message) messages.get(0);
            if (!Utils.getOpenDialogueId().equals(dialogueId))
                dbHelper.updateDialogueFromMessage(localMessageObject); //UNSEEN ONES!
            notify = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // An activity implementing ConversationActivityUtils suppresses the system notification,
        // and so does a batch whose first message id is "group" or "public".
        if (activityRef.get() instanceof ConversationActivityUtils) notify = false;
        if (messages != null && !messages.isEmpty()) {
            String type = ((Message) messages.get(0)).getMessageId();
            if (type != null && (type.equals("group") || type.equals("public"))) { notify = false; }
        }
        if (activityRef.get() != null) {
            if (activityRef.get() instanceof ConversationActivityUtils) ((ConversationActivityUtils) activityRef.get()).refresh();
            Utils.sendConversationUpdate(dialogueId, (Context) activityRef.get(), false);
        }
        if (activityRef.get() instanceof ConversationActivityUtils) notify = false;
        if (notify) Utils.showNewMessageNotification((Context) activityRef.get());
        // A single-message batch also reports the first message's id to Utils.onMessageReceived,
        // even when notify was cleared above.
        if (messages != null && messages.size() == 1) {
            String sender = ((Message) messages.get(0)).getMessageId();
            Utils.onMessageReceived((Context) activityRef.get(), sender);
        }
    }
}
