package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hex digests of text, from which the mesh name and zone codes ("GJ" + 10 characters) are made.
 * Each returns null when the digest cannot be made.
 */
public class EncryptUtils {

    /** MD5 of the text's UTF-8 bytes, 32 lower-case hex digits. */
    public static String encrypt(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
