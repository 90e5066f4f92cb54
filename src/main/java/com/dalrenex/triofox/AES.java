/*
 * encrypt and decrypt are inverses over one text form: decrypt splits the decoded bytes back into
 * the leading 16-byte IV and the cipher text, so it can only read strings that encrypt made. Each
 * encrypt call draws a fresh random IV, so two encryptions of the same value give different
 * strings; equal secrets must be compared after decryption, not as stored text.
 */
package com.dalrenex.triofox;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC for values kept in the settings database (saved password, PIN). The text form is
 * Base64 of a random IV followed by the cipher text; any failure gives "".
 */
public class AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "Gl4dS3tt1ngsK3y!".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 16;

    /**
     * Example: a 5-byte value pads to one 16-byte block, giving 16 + 16 = 32 bytes and 44 Base64
     * characters. An empty value still yields a padding block, so "" comes back only on failure,
     * such as a null argument.
     */
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("GladProvider", "AES, encrypt: " + e.getMessage());
            return "";
        }
    }

    public static String decrypt(String encrypted) {
        try {
            // Input shorter than 16 bytes, "" included, fails while building the IV and returns
            // "".
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("GladProvider", "AES, decrypt: " + e.getMessage());
            return "";
        }
    }
}
