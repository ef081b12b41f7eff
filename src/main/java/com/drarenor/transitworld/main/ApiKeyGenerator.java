package com.drarenor.transitworld.main;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApiKeyGenerator {
    /**
     * The request key: a SHA-256 hex digest of the place and time it is sent with, so it changes
     * with any of the three.
     */
    public static String generate(double latitude, double longitude, String time) {
        try {
            // Doubles are joined as Double.toString writes them, e.g. "-37.8183,144.9671,<time>";
            // a change to any of the three gives another key.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((latitude + "," + longitude + "," + time).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            // Two lowercase hex digits a byte, so the 32-byte digest makes a 64-character key.
            for (byte b : digest)
                key.append(String.format("%02x", b));
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
