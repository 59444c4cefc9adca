/*
 * Runnable that carries a bitmap and a byte payload for a video message. When run it passes the
 * activity and the bitmap to ConversationActivityOldUI.access$11000 along with a
 * VideoSendCallback, and that callback later sends the bytes, so the payload is used only after
 * this first step completes.
 */
package chat.anti.activities;

import android.graphics.Bitmap;

final class ConversationActivity$VideoSendTask
        implements Runnable {
    final Bitmap bitmap;
    final byte[] bytes;
    final chat.anti.conversation.ConversationActivityOldUI this$0;

    ConversationActivity$VideoSendTask(chat.anti.conversation.ConversationActivityOldUI conversationActivity, Bitmap bitmap, byte[] obj) {
        this.this$0 = conversationActivity;
        this.bitmap = bitmap;
        this.bytes = obj;
    }

    public void run() {
        chat.anti.conversation.ConversationActivityOldUI.access$11000(this.this$0, this.bitmap, new ConversationActivity$VideoSendTask$VideoSendCallback(this));
    }
}
