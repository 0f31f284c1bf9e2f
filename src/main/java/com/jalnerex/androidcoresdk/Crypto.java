package com.jalnerex.androidcoresdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts PersistentDB keys and values with one fixed AES key. The same text always gives the
 * same single-line Base64 output, so an encrypted row is found again by encrypting its key.
 */
public class Crypto {
    private static final byte[] KEY = "mm-persistent-db".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String plain) throws Exception {
        byte[] cipherBytes = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws Exception {
        byte[] plainBytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
