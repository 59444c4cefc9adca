/*
 * Removes the deleted message, by its id, from the activity's messages.
 * ConversationActivityR$52$1$1 posts it to the UI thread after the database delete finishes.
 */
package chat.anti.activities;

class ConversationActivityR$52$1$1$1 implements Runnable {
    final /* synthetic */ ConversationActivityR$52$1$1 this$3;

    ConversationActivityR$52$1$1$1(final ConversationActivityR$52$1$1 this$3) {
        this.this$3 = this$3;
    }

    @Override
    public void run() {
        ConversationActivityR.removeMessagesFor(this.this$3.this$2.this$1.this$0, this.this$3.this$2.this$1.val$targetMessage.getMessageId());
    }
}
