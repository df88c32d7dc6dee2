/*
 * AES-CBC with PKCS5 padding, keyed by the UTF-8 bytes of a string key. encrypt puts a fresh
 * random 16-byte IV in front of the ciphertext and Base64-encodes both without line breaks, and
 * decrypt splits them apart again. Failures from the cipher surface as IllegalStateException.
 */
package cn.sharesdk.cmcc.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用服务器下发的会话密钥（privateKey）做 AES 加解密，密文为 Base64（随机 IV 在前）
 */
public class CmccCrypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * For a 5-byte text, padding yields 16 cipher bytes, so the data is 32 bytes and the result is
     * 44 Base64 characters.
     */
    public static String encrypt(String key, String text) {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = run(cipher(Cipher.ENCRYPT_MODE, key, iv), text.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, data, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) {
        // Base64.decode throws IllegalArgumentException for input that is not Base64, outside the
        // IllegalStateException wrapping.
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));
        return new String(run(cipher, Arrays.copyOfRange(data, IV_LENGTH, data.length)), StandardCharsets.UTF_8);
    }

    /** 密钥不对或数据损坏时抛出 IllegalStateException */
    private static Cipher cipher(int mode, String key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key string's UTF-8 length must be 16, 24 or 32 bytes for AES, otherwise init
            // fails.
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] run(Cipher cipher, byte[] input) {
        try {
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
