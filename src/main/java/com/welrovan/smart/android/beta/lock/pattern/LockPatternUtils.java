/*
 * Turns a drawn pattern into the SHA-1 hex string that PatternActivity stores.
 */
package com.welrovan.smart.android.beta.lock.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

    /**
     * The SHA-1 of the pattern as hex: one byte per cell, row * 3 + column, in drawing order. This
     * is the form the pattern is stored in.
     */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // Example: (0,0), (1,1), (2,2) gives the bytes 0, 4, 8; every value is between 0 and
            // 8.
            bytes[i] = (byte) (cell.row * 3 + cell.column);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
