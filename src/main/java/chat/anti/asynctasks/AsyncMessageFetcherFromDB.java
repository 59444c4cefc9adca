/*
 * Loads a dialogue's messages from the database off the main thread and hands them to the activity
 * that launched the task. That activity must implement ConversationActivityUtils, or the cast
 * before setMessages fails.
 */
package chat.anti.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import chat.anti.helpers.DBHelper;
import chat.anti.interfaces.ConversationActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class AsyncMessageFetcherFromDB extends AsyncTask {

    private Activity activity;
    private String dialogueId;
    private int count;
    private List messages;
    long minDate = 946684800000L;
    private boolean loadAll;

    public AsyncMessageFetcherFromDB(Activity activity, String dialogueId, int count, boolean loadAll) {
        this.activity = activity;
        this.dialogueId = dialogueId;
        this.count = count;
        this.loadAll = loadAll;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        messages = DBHelper.getInstance(activity.getApplicationContext()).getMessagesSince(minDate, dialogueId, count, loadAll);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A null result is replaced by an empty list, so setMessages never receives null.
        if (messages == null) messages = new ArrayList<>();
        // setMessages is called on a separate plain thread rather than on the main thread, so it
        // does not run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) ((ConversationActivityUtils) activity).setMessages(messages);
            }
        }).start();
    }
}
