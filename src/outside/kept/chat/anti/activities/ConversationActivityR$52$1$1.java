/*
 * Runs on a background thread after the server has deleted a message. It deletes the message from
 * the local database, then posts ConversationActivityR$52$1$1$1 to the UI thread to update the
 * activity.
 */
package chat.anti.activities;

class ConversationActivityR$52$1$1 implements Runnable {
    final /* synthetic */ ConversationActivityR$52$1 this$2;

    ConversationActivityR$52$1$1(final ConversationActivityR$52$1 this$2) {
        this.this$2 = this$2;
    }

    @Override
    public void run() {
        ConversationActivityR.getDbHelper(this.this$2.this$1.this$0).deleteMessage(this.this$2.this$1.val$targetMessage.getMessageId());
        this.this$2.this$1.this$0.runOnUiThread(new ConversationActivityR$52$1$1$1(this));
    }
}
