/*
 * Takes the reason chosen for reporting a message and sends a complaint about that message through
 * Utils.sendComplaintRequest. ConversationActivityR$49$1 is chained in to do the local follow-up
 * once the request completes.
 */
package chat.anti.activities;

import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Message;

class ConversationActivityR$49 extends CustomCallback {
    final /* synthetic */ ConversationActivityR this$0;
    final /* synthetic */ Message val$targetMessage;

    ConversationActivityR$49(final ConversationActivityR this$0, final Message val$targetMessage) {
        this.this$0 = this$0;
        this.val$targetMessage = val$targetMessage;
    }

    @Override
    public void onComplete(final Object o) {
        // Any result that is not a String, null included, is ignored, so no complaint is sent.
        if (o instanceof String) {
            final String s = (String)o;
            final String messageId = this.val$targetMessage.getMessageId();
            final String sender_ID = this.val$targetMessage.getSenderId();
            // The dialogue id and private flag are read from the activity at the moment of
            // sending.
            Utils.sendComplaintRequest(ConversationActivityR.getDialogueId(this.this$0), messageId, sender_ID, ConversationActivityR.isPrivateChat(this.this$0), s, this.this$0, new ConversationActivityR$49$1(this, sender_ID));
        }
    }
}
