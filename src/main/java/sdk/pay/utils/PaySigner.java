/*
 * Hashes a prepared text with MD5 over its UTF-8 bytes and returns the 16 digest bytes as 32
 * lowercase hex characters.
 */
package sdk.pay.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 订单签名: 待签串 (参数以 & 连接, 末尾接商户密钥) 的 UTF-8 MD5, 32 位小写十六进制
 */
public final class PaySigner {
    private PaySigner() {
    }

    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte always
                // gives exactly two digits, for example -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Both checked exceptions are wrapped, so callers of sign need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
