/*
 * Does the same as ConversationActivityR$57, but reads the thumbnail bytes from the
 * ConversationActivityR$58 that created it: on completion a "[video]" message is sent with those
 * bytes.
 */
package chat.anti.activities;

import chat.anti.interfaces.CustomCallback;

class ConversationActivityR$58$1 extends CustomCallback {
    final /* synthetic */ ConversationActivityR$58 this$1;

    ConversationActivityR$58$1(final ConversationActivityR$58 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onComplete(final Object o) {
        ConversationActivityR.sendMessageWithMediaFor(this.this$1.this$0, "[video]", null, this.this$1.val$originalThumbData);
    }
}
