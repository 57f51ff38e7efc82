/*
 * Encrypts UTF-8 text with a DES cipher that is built fresh on each call, and uses Base64 without
 * line breaks as the text form. decrypt reverses the same steps, so both sides must use the same
 * key.
 */
package com.quavator.foshan.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 消息内容加解密：DES/ECB/PKCS5Padding，8字节密钥，密文为 Base64 文本
 */
public class DesUtil {

    public static String encrypt(String text, String key) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // Only the first 8 UTF-8 bytes of key are used; if the key has fewer than 8 bytes,
        // SecretKeySpec throws IllegalArgumentException.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), 0, 8, "DES"));
        return cipher;
    }
}
