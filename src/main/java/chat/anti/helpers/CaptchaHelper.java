/*
 * show builds the dialog once; the current captcha sits in a one-element array that the click
 * handler replaces, and every new captcha also redraws the image view. The OK handler is attached
 * in the show listener, because a listener given to the builder would close the dialog on every
 * click, wrong answers included.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import chat.anti.captcha.Captcha;
import chat.anti.captcha.TextCaptcha;
import chat.anti.interfaces.CustomCallback;

/**
 * Asks the user to type back a text captcha. A right answer closes the dialog and reports
 * through onProgress; a wrong one shows a new captcha. The dialog cannot be dismissed otherwise.
 */
public class CaptchaHelper {

    public static void show(Activity activity, CustomCallback callback) {
        final ImageView image = new ImageView(activity);
        final EditText answer = new EditText(activity);
        answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image);
        layout.addView(answer);
        // The one-element array lets the lambda replace the captcha, since a lambda can only
        // capture effectively final locals.
        final Captcha[] captcha = {newCaptcha(image)};

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String typed = answer.getText().toString().trim();
            // The check ignores case and surrounding spaces, so "  AB3K " matches an answer of
            // "ab3k".
            if (typed.equalsIgnoreCase(captcha[0].answer)) {
                dialog.dismiss();
                if (callback != null) {
                    // onProgress with null is the only outcome; a wrong answer never reports
                    // anything and just brings a new captcha.
                    callback.onProgress(null);
                }
            } else {
                answer.setText("");
                captcha[0] = newCaptcha(image);
            }
        }));
        dialog.show();
    }

    private static Captcha newCaptcha(ImageView image) {
        // Each captcha is 300 by 100 pixels with 4 characters drawn from both digits and letters.
        Captcha captcha = new TextCaptcha(300, 100, 4, TextCaptcha.TextOptions.NUMBERS_AND_LETTERS);
        image.setImageBitmap(captcha.image);
        return captcha;
    }
}
