/*
 * Sends a video message once the step it waits on completes, passing the kept thumbnail bytes to
 * sendMessageWithMediaFor with the text "[video]" and null between them. The value given to
 * onComplete is ignored.
 */
package chat.anti.activities;

import chat.anti.interfaces.CustomCallback;

class ConversationActivityR$57 extends CustomCallback {
    final /* synthetic */ ConversationActivityR this$0;
    final /* synthetic */ byte[] val$originalThumbData;

    ConversationActivityR$57(final ConversationActivityR this$0, final byte[] val$originalThumbData) {
        this.this$0 = this$0;
        this.val$originalThumbData = val$originalThumbData;
    }

    @Override
    public void onComplete(final Object o) {
        ConversationActivityR.sendMessageWithMediaFor(this.this$0, "[video]", null, this.val$originalThumbData);
    }
}
