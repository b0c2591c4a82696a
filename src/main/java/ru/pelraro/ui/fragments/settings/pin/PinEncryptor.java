package ru.pelraro.ui.fragments.settings.pin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.pelraro.util.log.Log;

/**
 * Encrypts the PIN data kept in account user data. The AES key is derived from the key alias and
 * the package name; a stored value is a random IV followed by the AES/GCM cipher text, in Base64.
 */
public class PinEncryptor {

    private static final Log LOG = Log.getLog(PinEncryptor.class);

    private static final int IV_LENGTH = 12;

    /**
     * How a stored value was encrypted; its name is stored beside the value.
     */
    public enum Strategy {
        AES_GCM
    }

    private final SecureRandom random = new SecureRandom();

    private final SecretKeySpec key;

    private final Strategy strategy;

    public PinEncryptor(Context context, String alias, Strategy strategy) {
        this.strategy = strategy;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + "/" + alias).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The strategy a stored name gives; the current one when none is stored.
     */
    public static Strategy parseStrategy(String name) {
        return TextUtils.isEmpty(name) ? Strategy.AES_GCM : Strategy.valueOf(name);
    }

    public Strategy getStrategy() {
        return strategy;
    }

    /**
     * An empty string when the cipher fails.
     */
    public String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            LOG.w("encrypt failed: " + e);
            return "";
        }
    }

    /**
     * Null when the value was not sealed with this key. A value that is not Base64 or too short to
     * hold the IV throws IllegalArgumentException.
     */
    public String decrypt(String value) {
        byte[] in = Base64.decode(value, Base64.NO_WRAP);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            LOG.w("decrypt failed: " + e);
            return null;
        }
    }
}
