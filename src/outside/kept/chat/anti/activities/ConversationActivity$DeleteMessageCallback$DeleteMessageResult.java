/*
 * Handles the reply from the "deleteMessage" cloud function. On success it starts a new thread
 * running DeleteMessageWorker to remove the message locally; on failure it shows the error through
 * ChatHelper. The progress indicator shown by DeleteMessageCallback is hidden in both cases.
 */
package chat.anti.activities;

import chat.anti.helpers.ChatHelper;

import com.parse.FunctionCallback;
import com.parse.ParseException;

final class ConversationActivity$DeleteMessageCallback$DeleteMessageResult
        implements FunctionCallback<Object> {
    final ConversationActivity$DeleteMessageCallback callback;

    ConversationActivity$DeleteMessageCallback$DeleteMessageResult(ConversationActivity$DeleteMessageCallback deleteMessageCallback) {
        this.callback = deleteMessageCallback;
    }

    public void done(Object object, ParseException parseException) {
        if (parseException == null) {
            new Thread(new ConversationActivity$DeleteMessageCallback$DeleteMessageResult$DeleteMessageWorker(this)).start();
        } else {
            ChatHelper.showError(parseException, this.callback.activity);
        }
        ChatHelper.hideProgress(this.callback.activity);
    }
}
