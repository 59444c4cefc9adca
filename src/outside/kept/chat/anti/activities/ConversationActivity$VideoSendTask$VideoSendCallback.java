/*
 * Runs once the first step of a VideoSendTask completes: it ignores the result and sends a message
 * with text "[video]", a null second argument and the task's byte payload through
 * ConversationActivityOldUI.access$9900.
 */
package chat.anti.activities;

import chat.anti.callbacks.ActionCallback;

final class ConversationActivity$VideoSendTask$VideoSendCallback
        extends ActionCallback {
    final ConversationActivity$VideoSendTask task;

    ConversationActivity$VideoSendTask$VideoSendCallback(ConversationActivity$VideoSendTask videoSendTask) {
        this.task = videoSendTask;
    }

    @Override
    public void onResult(Object obj) {
        ConversationActivity$VideoSendTask videoSendTask = this.task;
        chat.anti.conversation.ConversationActivityOldUI.access$9900(videoSendTask.this$0, "[video]", null, videoSendTask.bytes);
    }
}
