/*
 * Starts deleting a message: it shows progress, builds the parameters for the deleteMessage cloud
 * function and calls it in the background. ConversationActivityR$52$1 handles the reply and the
 * local cleanup. The argument passed to onComplete is not used.
 */
package chat.anti.activities;

import chat.anti.helpers.Utils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.objects.Message;

import com.parse.ParseCloud;

import java.util.HashMap;

class ConversationActivityR$52 extends CustomCallback {
    final /* synthetic */ ConversationActivityR this$0;
    final /* synthetic */ Message val$targetMessage;

    ConversationActivityR$52(final ConversationActivityR this$0, final Message val$targetMessage) {
        this.this$0 = this$0;
        this.val$targetMessage = val$targetMessage;
    }

    @Override
    public void onComplete(final Object o) {
        Utils.showProgress(this.this$0);
        // Deletes the message on the server; the local copy is removed once the call succeeds
        if (this.val$targetMessage != null && this.val$targetMessage.getSenderId() != null && this.val$targetMessage.getDialogueId() != null && this.val$targetMessage.getMessageId() != null) {
            // Reached only when the message and its sender, dialogue and message ids are all
            // non-null.
            final HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("senderId", this.val$targetMessage.getSenderId());
            hashMap.put("dialogueId", this.val$targetMessage.getDialogueId());
            hashMap.put("messageId", this.val$targetMessage.getMessageId());
            // Besides the three ids, the server gets the chat's private flag, the app version code
            // and the name from Utils.getAppName.
            hashMap.put("private", ConversationActivityR.isPrivateChat(this.this$0));
            hashMap.put("v", Utils.getAppVersionCode(this.this$0));
            hashMap.put("androidFlavor", Utils.getAppName());
            // The call is asynchronous, so this method returns before the server answers.
            ParseCloud.callFunctionInBackground("deleteMessage", hashMap, new ConversationActivityR$52$1(this));
        }
    }
}
