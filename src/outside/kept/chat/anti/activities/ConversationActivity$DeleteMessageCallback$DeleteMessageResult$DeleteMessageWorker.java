/*
 * Runs on a background thread after the server has deleted a message: it removes the message from
 * the activity's local data store by message id, then posts DeleteMessageRefresh to the UI thread,
 * because view updates may not run on this thread.
 */
package chat.anti.activities;

final class ConversationActivity$DeleteMessageCallback$DeleteMessageResult$DeleteMessageWorker
        implements Runnable {
    final ConversationActivity$DeleteMessageCallback$DeleteMessageResult result;

    ConversationActivity$DeleteMessageCallback$DeleteMessageResult$DeleteMessageWorker(ConversationActivity$DeleteMessageCallback$DeleteMessageResult deleteMessageResult) {
        this.result = deleteMessageResult;
    }

    public void run() {
        this.result.callback.activity.dataStore.removeMessage(this.result.callback.message.getMessageId());
        this.result.callback.activity.runOnUiThread(new ConversationActivity$DeleteMessageCallback$DeleteMessageResult$DeleteMessageWorker$DeleteMessageRefresh(this));
    }
}
