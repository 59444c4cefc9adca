/*
 * Shows a preview built from a sample bitmap and, when the preview reports completion, sends the
 * video message with the original thumbnail bytes. The bitmap is only displayed; the byte array is
 * what gets sent.
 */
package chat.anti.activities;

import android.graphics.Bitmap;

class ConversationActivityR$58 implements Runnable {
    final /* synthetic */ ConversationActivityR this$0;
    final /* synthetic */ byte[] val$originalThumbData;
    final /* synthetic */ Bitmap val$targetSampleBitmap;

    ConversationActivityR$58(final ConversationActivityR this$0, final Bitmap val$targetSampleBitmap, final byte[] val$originalThumbData) {
        this.this$0 = this$0;
        this.val$targetSampleBitmap = val$targetSampleBitmap;
        this.val$originalThumbData = val$originalThumbData;
    }

    @Override
    public void run() {
        ConversationActivityR.showPhotoPreviewFor(this.this$0, this.val$targetSampleBitmap, new ConversationActivityR$58$1(this));
    }
}
