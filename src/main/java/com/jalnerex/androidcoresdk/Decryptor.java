package com.jalnerex.androidcoresdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a remote config value. The value is Base64 (no wrap) of a 16-byte IV followed by
 * AES/CBC cipher text; the AES key is the first 16 bytes of SHA-256 over the row's key name.
 */
public class Decryptor {

    public static String decrypt(String value, String key) throws Exception {
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
