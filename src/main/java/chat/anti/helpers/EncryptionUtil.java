package chat.anti.helpers;

/**
 * Message encryption with a dialogue key. Its workings are not part of the first commit and are
 * not rebuilt here: both directions refuse to run, so nothing is encrypted or decrypted.
 */
public class EncryptionUtil {

    private static final String ABSENT = "message encryption is not part of this build";

    public static String encrypt(String key, String message) {
        throw new UnsupportedOperationException(ABSENT);
    }

    public static String decrypt(String key, String message) {
        throw new UnsupportedOperationException(ABSENT);
    }
}
