/*
 * Form-encodes text as UTF-8, so a space becomes + and non-ASCII characters become percent-escaped
 * bytes.
 */
package com.gallaza.charge.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL 编码
 */
public class Encoder {

    /**
     * 按 UTF-8 做 URL 编码
     */
    public static String encodeURL(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this only rewraps unchecked.
            throw new IllegalStateException(e);
        }
    }

}
