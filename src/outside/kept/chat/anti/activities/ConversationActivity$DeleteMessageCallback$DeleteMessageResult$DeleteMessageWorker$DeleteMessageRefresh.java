/*
 * Refreshes the conversation after a deletion; the worker posts it to the UI thread only after the
 * data store has dropped the message.
 */
package chat.anti.activities;

/**
 * Runs on the UI thread and passes the deleted message's id to access$8700.
 */
final class ConversationActivity$DeleteMessageCallback$DeleteMessageResult$DeleteMessageWorker$DeleteMessageRefresh
        implements Runnable {
    /**
     * Sole link back to the deletion chain; run reaches the activity and message only through it.
     */
    final ConversationActivity$DeleteMessageCallback$DeleteMessageResult$DeleteMessageWorker worker;

    ConversationActivity$DeleteMessageCallback$DeleteMessageResult$DeleteMessageWorker$DeleteMessageRefresh(ConversationActivity$DeleteMessageCallback$DeleteMessageResult$DeleteMessageWorker deleteMessageWorker) {
        this.worker = deleteMessageWorker;
    }

    public void run() {
        chat.anti.conversation.ConversationActivityOldUI.access$8700(this.worker.result.callback.activity, this.worker.result.callback.message.getMessageId());
    }
}
