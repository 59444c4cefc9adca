/*
 * Runs after a message has been forwarded: it records the share in the activity's data store,
 * keyed by the original sender id and message text, tells the activity which message id was
 * shared, and shows a share result for the sender id that ShareCallback captured when it started
 * the forward.
 */
package chat.anti.activities;

import chat.anti.callbacks.ActionCallback;
import chat.anti.helpers.ChatHelper;

final class ConversationActivity$ShareCallback$ShareResultCallback
        extends ActionCallback {


    final ConversationActivity$ShareCallback shareCallback;
    final String senderId;

    ConversationActivity$ShareCallback$ShareResultCallback(ConversationActivity$ShareCallback shareCallback, String senderId) {
        this.shareCallback = shareCallback;
        this.senderId = senderId;
    }

    public void onResult(Object obj) {

        this.shareCallback.activity.dataStore.recordShare(this.shareCallback.message.getSenderId(), this.shareCallback.message.getText());

        chat.anti.conversation.ConversationActivityOldUI.shareMessage(this.shareCallback.activity, this.shareCallback.message.getMessageId());

        ChatHelper.showShareResult(this.senderId, this.shareCallback.activity);
    }
}
