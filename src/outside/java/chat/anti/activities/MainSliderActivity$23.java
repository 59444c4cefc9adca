package chat.anti.activities;

import android.content.DialogInterface;

/**
 * A button using this listener only cancels its dialog.
 */
class MainSliderActivity$23 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
