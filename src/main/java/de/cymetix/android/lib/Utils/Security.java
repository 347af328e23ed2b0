/*
 * Encrypts bytes to single-line Base64 text and back with a key derived from a passphrase. Both
 * directions build their Cipher through getCipher with the caller's transformation, so decryption
 * only restores the data when it gets the same passphrase and transformation. Failures are logged
 * and come back as null instead of an exception.
 */
package de.cymetix.android.lib.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Security {
    private static final String TAG = "Security";

    private static Cipher getCipher(int mode, String key, String transformation) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes for a passphrase of any length; copyOf keeps the first 16, so the
        // key is always AES-128 and the same passphrase always yields the same key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(keyBytes, 16), "AES"));
        return cipher;
    }

    public static String encryptBase64(byte[] data, String key, String transformation) {
        try {
            return Base64.encodeToString(getCipher(Cipher.ENCRYPT_MODE, key, transformation).doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException ex) {
            Logger.error(TAG, "encryptBase64() - " + ex);
            return null;
        }
    }

    public static byte[] decryptBase64(String data, String key, String transformation) {
        try {
            return getCipher(Cipher.DECRYPT_MODE, key, transformation).doFinal(Base64.decode(data, Base64.NO_WRAP));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            Logger.warn(TAG, "decryptBase64() - Value cannot be decrypted: " + ex);
            return null;
        }
    }
}
