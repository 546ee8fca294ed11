/*
 * Computes the MD5 digest of a UTF-8 string or of a whole stream, and renders it as lowercase hex,
 * two characters per byte.
 */
package com.quavedor.haoxueyike_teacher.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，结果为32位小写十六进制
 */
public class Md5Util {

    public static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String md5Digest(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            // The stream is closed here even when a read fails, so the caller must not use it
            // afterwards.
            in.close();
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and 10 becomes
            // "0a".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
