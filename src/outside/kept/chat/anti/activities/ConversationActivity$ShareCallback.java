/*
 * Action callback that forwards one conversation message to another user. The result must be a
 * String user id; any other result, including null, is ignored. The forward carries the activity's
 * dialogue id, the message id, the sender id and the private flag, and continues in
 * ShareResultCallback once it completes.
 */
package chat.anti.activities;

import chat.anti.callbacks.ActionCallback;
import chat.anti.helpers.ChatHelper;
import chat.anti.objects.Message;

final class ConversationActivity$ShareCallback
        extends ActionCallback {


    final chat.anti.conversation.ConversationActivityOldUI activity;
    final Message message;

    ConversationActivity$ShareCallback(chat.anti.conversation.ConversationActivityOldUI a, Message msg) {

        this.activity = a;
        this.message = msg;
    }

    public void onResult(Object obj) {

        // A non-String result, such as null, ends the action silently without forwarding anything.
        if (obj instanceof String) {

            String userId = (String) obj;
            String messageId = this.message.getMessageId();
            String senderId = this.message.getSenderId();

            ChatHelper.forwardMessage(

                    this.activity.dialogueId,
                    messageId,
                    senderId,
                    this.activity.privateFlag == 1,
                    userId,
                    this.activity,
                    new ConversationActivity$ShareCallback$ShareResultCallback(this, senderId));

            return;
        }
    }
}
