/*
 * RSA encryption and signing with a single 1024-bit key pair made on first use and shared by every
 * instance in the process. keys() is synchronized, so only one pair is ever generated.
 */
package cn.sharesdk.cmcc.utils.nativeclass;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * RSA 加密与签名，使用类内一次生成并保存的密钥对
 */
public class RsaCrypto {
    private static KeyPair keyPair;

    private static synchronized KeyPair keys() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    /** 公钥加密，返回 Base64 */
    public String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys().getPublic());
        // PKCS#1 padding on a 1024-bit key allows at most 117 input bytes, and the 128-byte result
        // encodes to 172 Base64 characters.
        return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** 私钥签名（SHA256withRSA），返回 Base64 */
    public String sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys().getPrivate());
        signature.update(data);
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
