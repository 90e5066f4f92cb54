/*
 * Static helpers for biometric unlock. They check for fingerprint hardware, the matching
 * permission and enrolled biometrics, create an AES key in the Android keystore that requires user
 * authentication, and prepare a Cipher with that key. keyStore and cipher are shared static state:
 * generateKey assigns keyStore and must run before cipherInit, which reloads it and initializes
 * cipher for encryption. The remaining methods read the "Fingerprint", "Pin" and "PinCode"
 * settings to report whether those unlock options are on.
 */
package com.dalrenex.triofox;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometricUtils {
    static KeyStore keyStore;
    static String KEY_NAME = "dalrenex";
    static Cipher cipher;

    /**
     * Returns true only on Android 6.0 (API 23) or later, on a device that reports the fingerprint
     * feature. MainActivity.mThisActivity must be set.
     */
    public static boolean isHardwareSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && MainActivity.mThisActivity.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_FINGERPRINT));
    }

    /**
     * From Android 9 (API 28) the USE_BIOMETRIC permission is checked; on older versions
     * USE_FINGERPRINT is checked.
     */
    public static boolean isPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;
        else
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns an error message, or an empty string when no problem is found. Permission is checked
     * first, then enrollment.
     */
    public static String isBiometricPossible(Context context) {
        if (!BiometricUtils.isPermissionGranted(context)) {
            return MainActivity.mThisActivity.getString(R.string.biometrics_permission_not_granted);
        } else return BiometricUtils.isBiometricEnrolled(context);
    }

    /**
     * Only the none-enrolled outcome yields a message. Success, missing or unavailable hardware
     * and any status not listed all return "" and are at most logged.
     */
    public static String isBiometricEnrolled(Context context) {
        String errorMsg = "";
        BiometricManager biometricManager = BiometricManager.from(context);

        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("GladProvider", "BiometricUtils, isBiometricEnrolled: App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("GladProvider", "BiometricUtils, isBiometricEnrolled: No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("GladProvider", "BiometricUtils, isBiometricEnrolled: Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("GladProvider", "BiometricUtils, isBiometricEnrolled: User should create credentials that your app accepts.");
                errorMsg = MainActivity.mThisActivity.getString(R.string.biometrics_not_added);
                break;
        }

        return errorMsg;
    }

    /**
     * Creates under KEY_NAME an AES key for CBC with PKCS7 padding that can encrypt and decrypt,
     * and that is usable only after the user authenticates. Every failure is only logged.
     */
    public static void generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator = null;
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);

            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();

        } catch (KeyStoreException
                | IOException
                | CertificateException
                | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | NoSuchProviderException exc) {
            Log.e("GladProvider", "BiometricUtils, generateKey: " + exc.getMessage());
            exc.printStackTrace();
        }
    }

    /**
     * Returns true once cipher is ready to encrypt with the stored key, and false when that key
     * has been permanently invalidated. Any other keystore or crypto failure is rethrown as a
     * RuntimeException.
     */
    public static boolean cipherInit() {
        try {
            // Builds "AES/CBC/PKCS7Padding", which matches the block mode and padding the key was
            // generated with.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e("GladProvider", "BiometricUtils, cipherInit 1: " + e.getMessage());
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.e("GladProvider", "BiometricUtils, cipherInit 2: " + e.getMessage());
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            Log.e("GladProvider", "BiometricUtils, cipherInit 3: " + e.getMessage());
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Enabled when "Fingerprint" is non-empty and not exactly "false". The match is
     * case-sensitive, so "False" or "1" count as enabled, while a missing value counts as
     * disabled.
     */
    public static boolean isBiometricEnabled() {
        GladSettings settings = new GladSettings();
        boolean enabled = !TextUtils.isEmpty(settings.GetSetting("Fingerprint"))
                && !settings.GetSetting("Fingerprint").equals("false");
        settings.Close();

        return enabled;
    }

    /**
     * Applies the same rule to the "Pin" setting.
     */
    public static boolean isPinEnabled() {
        GladSettings settings = new GladSettings();
        boolean enabled = !TextUtils.isEmpty(settings.GetSetting("Pin"))
                && !settings.GetSetting("Pin").equals("false");
        settings.Close();

        return enabled;
    }

    /**
     * Returns true for any non-empty stored "PinCode".
     */
    public static boolean isPinSaved() {
        GladSettings settings = new GladSettings();
        boolean enabled = !TextUtils.isEmpty(settings.GetSetting("PinCode"));
        settings.Close();

        return enabled;
    }

}
