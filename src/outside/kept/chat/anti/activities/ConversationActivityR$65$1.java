/*
 * Runs on the UI thread with messages already filtered by ConversationActivityR$65. It sorts them
 * by date, drops duplicates, and passes the result to updateMessageListFor together with the
 * user's own messages and the refresh flag.
 */
package chat.anti.activities;

import chat.anti.helpers.Utils;

import java.util.List;

class ConversationActivityR$65$1 implements Runnable {
    final /* synthetic */ ConversationActivityR$65 this$1;
    final List filteredMessages;
    final List val$ownMessages;

    ConversationActivityR$65$1(final ConversationActivityR$65 this$1, final List filteredMessages, final List ownMessages) {
        this.this$1 = this$1;
        this.filteredMessages = filteredMessages;
        this.val$ownMessages = ownMessages;
    }

    @Override
    public void run() {
        ConversationActivityR.updateMessageListFor(this.this$1.this$0, Utils.removeDuplicateMessages(Utils.sortMessagesByDate(this.filteredMessages)), this.val$ownMessages, this.this$1.val$refresh);
    }
}
