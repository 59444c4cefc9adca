package chat.anti.captcha;

import android.graphics.Bitmap;

/**
 * A picture of a challenge and the answer the user has to type back.
 */
public abstract class Captcha {
    public Bitmap image;
    public int width;
    public int height;
    public String answer = "";
}
