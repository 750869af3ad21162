/*
 * Converts bytes to lowercase two-digit hex and converts text to two bytes per char, low byte
 * first.
 */
package com.evvirio.impl.util;

public final class HexUtils {

    /**
     * Masks each byte to 0–255 and pads it to two digits. For example, {0x0A, -1} becomes "0aff".
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int value = b & 0xFF;
            String hex = Integer.toString(value, 16);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String toHexByte(byte b) {
        int value = b & 0xFF;
        String hex = Integer.toString(value, 16);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }

    // Encodes each char as two bytes, low byte first.
    public static byte[] toBytes(String text) {
        int len = text.length();
        // Each char takes two bytes, so "A" becomes {0x41, 0x00}.
        byte[] result = new byte[len << 1];
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int idx = i << 1;
            result[idx] = (byte) ch;
            result[idx + 1] = (byte) (ch >> 8);
        }
        return result;
    }
}
