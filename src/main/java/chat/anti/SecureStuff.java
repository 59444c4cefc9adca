package chat.anti;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import chat.anti.helpers.EncryptionUtil;

/**
 * Keys and encodings for chat data. getKey gives each dialogue the key both of its sides derive
 * from the dialogue id; encrypt/decrypt protect local values (stored group admins, device info)
 * with this app's own local key; encode is a one-way SHA-256 of a value (nothing decodes it).
 */
public class SecureStuff {

    private static final String LOCAL_KEY = "chat.anti local data";
    private static final String DIALOGUE_KEY_PREFIX = "chat.anti dialogue:";

    /** The per-dialogue message key for EncryptionUtil; null without a dialogue id. */
    public static String getKey(String dialogueId) {
        return dialogueId == null ? null : encode(DIALOGUE_KEY_PREFIX + dialogueId);
    }

    public static String encode(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String value) {
        return EncryptionUtil.encrypt(LOCAL_KEY, value);
    }

    public static String decrypt(String value) {
        return EncryptionUtil.decrypt(LOCAL_KEY, value);
    }
}
