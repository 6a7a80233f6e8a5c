/*
 * Symmetric encryption helpers in which errors of any kind are logged and turned into null rather
 * than thrown.
 */
package sdk.pay.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding, 密钥和向量取字符串的 UTF-8 字节; 失败返回 null
 */
public final class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CryptoUtil() {
    }

    public static byte[] encrypt(String plain, String key, String vector) {
        return run(Cipher.ENCRYPT_MODE, plain == null ? null : plain.getBytes(UTF8), key, vector);
    }

    public static byte[] decrypt(byte[] data, String key, String vector) {
        return run(Cipher.DECRYPT_MODE, data, key, vector);
    }

    private static byte[] run(int mode, byte[] data, String key, String vector) {
        // Any null input returns null without creating a Cipher.
        if (data == null || key == null || vector == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // After UTF-8 encoding the key must be 16, 24 or 32 bytes and the vector 16 bytes, or
            // init throws and null is returned; a multi-byte character counts as several bytes.
            cipher.init(mode, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(vector.getBytes(UTF8)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.error("CryptoUtil " + e);
            return null;
        }
    }
}
