/*
 * Prepares a list of messages for display. It reads the user's own messages, then filters the
 * given list against blocked users, hidden message ids, the founder id and the view model's
 * message filter. Finally it posts ConversationActivityR$65$1 to the UI thread to sort and show
 * the result.
 */
package chat.anti.activities;

import chat.anti.helpers.BlockHelperKt;
import chat.anti.helpers.Utils;

import java.util.List;

class ConversationActivityR$65 implements Runnable {
    final /* synthetic */ ConversationActivityR this$0;
    final List val$messages;
    final boolean val$refresh;

    ConversationActivityR$65(final ConversationActivityR this$0, final List val$messages, final boolean val$refresh) {
        this.this$0 = this$0;
        this.val$messages = val$messages;
        this.val$refresh = val$refresh;
    }

    @Override
    public void run() {
        final List ownMessages = ConversationActivityR.getOwnMessages(this.this$0);
        // Without a current user nothing is filtered or shown, because the lookups below need its
        // object id.
        if (ConversationActivityR.getCurrentUser(this.this$0) == null) {
            return;
        }
        // Blocked user ids and hidden message ids are both looked up by the current user's object
        // id.
        final List blockedUserIds = BlockHelperKt.getBlockedUserIds(ConversationActivityR.getCurrentUser(this.this$0).getObjectId(), this.this$0);
        final List filteredMessages = Utils.filterMessages(BlockHelperKt.getHiddenMessageIds(ConversationActivityR.getCurrentUser(this.this$0).getObjectId(), this.this$0), this.val$messages, ConversationActivityR.getCurrentUser(this.this$0), blockedUserIds, ConversationActivityR.getFounderId(this.this$0), ConversationActivityR.getViewModel(this.this$0).getMessageFilter());
        // val$refresh is not passed here; ConversationActivityR$65$1 reads it from this object
        // when it runs.
        this.this$0.runOnUiThread(new ConversationActivityR$65$1(this, filteredMessages, ownMessages));
    }
}
