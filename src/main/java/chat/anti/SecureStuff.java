package chat.anti;

/**
 * The app's own string protection. Its workings are not part of the first commit and are not
 * rebuilt here: there is no key, and every transform refuses to run, so nothing is encoded,
 * encrypted or decrypted.
 */
public class SecureStuff {

    private static final String ABSENT = "string protection is not part of this build";

    /** No key for any dialogue: callers treat null as "cannot encrypt or decrypt". */
    public static String getKey(String dialogueId) {
        return null;
    }

    public static String encode(String value) {
        throw new UnsupportedOperationException(ABSENT);
    }

    public static String encrypt(String value) {
        throw new UnsupportedOperationException(ABSENT);
    }

    public static String decrypt(String value) {
        throw new UnsupportedOperationException(ABSENT);
    }
}
