/*
 * Action callback that deletes one message on the server. When triggered it shows progress and, if
 * the message has a sender id, dialogue id and message id, calls the "deleteMessage" cloud
 * function with those ids, a private flag, the app version and the build flavor.
 * DeleteMessageResult handles the reply and hides the progress indicator.
 */
package chat.anti.activities;

import chat.anti.callbacks.ActionCallback;
import chat.anti.helpers.ChatHelper;
import chat.anti.objects.Message;

import com.parse.ParseCloud;

import java.util.HashMap;

final class ConversationActivity$DeleteMessageCallback
        extends ActionCallback {
    final chat.anti.conversation.ConversationActivityOldUI activity;
    final Message message;

    ConversationActivity$DeleteMessageCallback(chat.anti.conversation.ConversationActivityOldUI activity, Message message) {
        this.activity = activity;
        this.message = message;
    }

    public void onResult(Object obj) {
        ChatHelper.showProgress(this.activity);
        Message message = this.message;
        // If the message or any of its three ids is null, no call is made, and the progress shown
        // above stays up because only DeleteMessageResult hides it.
        if (message != null) {
            if (message.getSenderId() != null && this.message.getDialogueId() != null) {
                if (this.message.getMessageId() != null) {
                    HashMap hashMap = new HashMap();
                    hashMap.put("senderId", this.message.getSenderId());
                    hashMap.put("dialogueId", this.message.getDialogueId());
                    hashMap.put("messageId", this.message.getMessageId());
                    // The chat counts as private only when privateFlag is exactly 1.
                    boolean bl = this.activity.privateFlag == 1;
                    hashMap.put("private", bl);
                    hashMap.put("v", ChatHelper.getAppVersion(this.activity));
                    hashMap.put("androidFlavor", ChatHelper.getFlavor());
                    ParseCloud.callFunctionInBackground("deleteMessage", hashMap, new ConversationActivity$DeleteMessageCallback$DeleteMessageResult(this));
                }
            }
        }
    }
}
