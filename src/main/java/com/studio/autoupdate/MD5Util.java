/*
 * Hashes a byte array with MD5 and returns the digest as 32 lowercase hex characters.
 */
package com.studio.autoupdate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String getMD5ofByte(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // The & 0xff turns a negative byte such as -1 into 255, so it prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
