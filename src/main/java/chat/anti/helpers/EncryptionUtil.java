/*
 * encrypt and decrypt share cipher, which derives the same key from the text each time, so a
 * message opens only under exactly the same key string. The stored form is the IV followed by the
 * cipher text and its 16-byte tag; decrypt splits it at byte 12.
 */
package chat.anti.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message encryption with a text key: AES-256-GCM under the SHA-256 of the key, a random 12-byte
 * IV in front of the cipher text, the whole as Base64 without line breaks.
 */
public class EncryptionUtil {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String key, String message) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV for each message, as GCM requires under a fixed key; the same text
            // therefore encrypts differently each time.
            RANDOM.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(message.getBytes(StandardCharsets.UTF_8));
            // copyOf puts the IV first and makes room for the rest. Example: a 5-byte message
            // seals to 21 bytes (5 plus the tag), giving 33 bytes and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Missing algorithms or a bad key setup surface as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String key, String message) {
        // Text that is not Base64 makes decode throw IllegalArgumentException, outside the try.
        byte[] in = Base64.decode(message, Base64.NO_WRAP);
        try {
            // doFinal checks the tag, so a wrong key or altered text throws AEADBadTagException,
            // which is rethrown as IllegalArgumentException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH))
                    .doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the text
        // key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
