/*
 * Stand-in for the FastBle-like BLE library that the pen code names (no registry serves it):
 * a small working replacement over Android's BLE API, with only the members the code calls.
 */
package com.hw.hanvonpentech;

import java.util.Arrays;

/** Hex text and byte arrays. */
public class HexUtils {

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] data) {
        return bytesToHex(data, false);
    }

    public static String bytesToHex(byte[] data, boolean addSpace) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            if (addSpace && text.length() > 0) {
                text.append(' ');
            }
            text.append(toHexByte(b & 0xff));
        }
        return text.toString();
    }

    public static String toHexByte(int value) {
        return String.format("%02X", value & 0xff);
    }

    public static String textToHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(toHexByte(c));
        }
        return hex.toString();
    }

    /** length bytes from offset; past the end of data they are 0. */
    public static byte[] slice(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
