/*
 * Turns text into a fixed-length lowercase hex SHA-1 string.
 */
package com.rd.net;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
    /**
     * The lowercase hex SHA-1 digest of the text's UTF-8 bytes, 40 characters.
     */
    public static String toSHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    text.getBytes(Charset.forName("UTF-8")));
            // The width 40 pads with leading zeros, since BigInteger drops them; a digest starting
            // with a zero byte would otherwise print fewer than 40 characters.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
