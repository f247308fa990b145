/*
 * Hashes text with MD5 and renders digests as lowercase hex; md5(String) chains the byte digest
 * into byte2hex.
 */
package com.gallaza.charge.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class CryptUtil {

    /**
     * UTF-8 字节的 MD5，小写十六进制
     */
    public static String md5(String s) {
        return byte2hex(md5(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide MD5, so this rethrow is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 小写十六进制
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops sign extension. For example, byte 0xAB (-85) gives
            // (-85>>4)&0xF = 0xA and -85&0xF = 0xB, written ab; each byte yields exactly two
            // characters.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

}
