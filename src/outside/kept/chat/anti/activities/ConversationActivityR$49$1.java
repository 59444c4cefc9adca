/*
 * Runs after a complaint about a message has been sent. It records the sender as reported in the
 * activity's database helper, hides that message's text, and passes the sender id to
 * Utils.handleReportedUser.
 */
package chat.anti.activities;

import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;

class ConversationActivityR$49$1 extends CustomCallback {
    final /* synthetic */ ConversationActivityR$49 this$1;
    final /* synthetic */ String val$senderId;

    ConversationActivityR$49$1(final ConversationActivityR$49 this$1, final String val$senderId) {
        this.this$1 = this$1;
        this.val$senderId = val$senderId;
    }

    @Override
    public void onComplete(final Object o) {
        ConversationActivityR.getDbHelper(this$1.this$0).markUserReported(this$1.val$targetMessage.getSenderId(), this$1.val$targetMessage.getSenderName());
        ConversationActivityR.hideMessageText(this$1.this$0, this$1.val$targetMessage.getMessageId());
        // val$senderId is the same sender id that ConversationActivityR$49 read from the target
        // message before sending the complaint.
        Utils.handleReportedUser(this.val$senderId, this$1.this$0);
    }
}
