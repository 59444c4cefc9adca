/*
 * The constructor picks length characters from the chosen alphabet with the shared SecureRandom,
 * stores them as the answer and only then renders them, so the answer is set before draw runs.
 * draw relies on width and height having been assigned first. Every call draws new noise lines,
 * colours, offsets and tilts, so two captchas with the same text still look different.
 */
package chat.anti.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.security.SecureRandom;

/**
 * A captcha of random characters drawn on a light background with noise lines; the answer is
 * the drawn text.
 */
public class TextCaptcha extends Captcha {

    /**
     * The alphabets leave out 0, 1, i, l and o.
     */
    public enum TextOptions {
        NUMBERS_ONLY("23456789"),
        LETTERS_ONLY("abcdefghjkmnpqrstuvwxyz"),
        NUMBERS_AND_LETTERS("23456789abcdefghjkmnpqrstuvwxyz");

        final String alphabet;

        TextOptions(String alphabet) {
            this.alphabet = alphabet;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    public TextCaptcha(int width, int height, int length, TextOptions options) {
        this.width = width;
        this.height = height;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(n) returns 0 to n-1, so the index always stays inside the alphabet; a length
            // of 0 gives an empty answer and a picture of noise lines only.
            text.append(options.alphabet.charAt(random.nextInt(options.alphabet.length())));
        }
        this.answer = text.toString();
        this.image = draw(text.toString());
    }

    private Bitmap draw(String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(240, 240, 240));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        for (int i = 0; i < 6; i++) {
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(width), random.nextInt(height),
                    random.nextInt(width), random.nextInt(height), paint);
        }
        paint.setTextSize(height * 0.6f);
        // The width is split into length + 1 slots. Example: a width of 300 with 4 characters
        // gives a step of 75, so glyphs start at x = 52.5, 127.5, 202.5 and 277.5, each rotated
        // about x = 75, 150, 225 and 300.
        float step = (float) width / (text.length() + 1);
        for (int i = 0; i < text.length(); i++) {
            paint.setColor(Color.rgb(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            // With a height of 100 the baseline is 65 + nextInt(20) - 10, which is 55 to 74;
            // Math.max keeps nextInt's bound positive when the height is under 5.
            float y = height * 0.65f + random.nextInt(Math.max(1, height / 5)) - height / 10f;
            // save and restore undo each rotation, so one character's tilt is not added to the
            // next one's.
            canvas.save();
            canvas.rotate(random.nextInt(40) - 20, step * (i + 1), y);
            canvas.drawText(String.valueOf(text.charAt(i)), step * (i + 0.7f), y, paint);
            canvas.restore();
        }
        return bitmap;
    }
}
