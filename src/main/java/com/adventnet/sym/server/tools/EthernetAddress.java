/*
 * Parses the text once, in the constructor, into six bytes that never change. toBytes hands out a
 * copy, and toString prints the uppercase colon form.
 */
package com.adventnet.sym.server.tools;

/**
 * A MAC address given as six hex octets, separated by ':' or '-' or written together
 * ("00:1A:2B:3C:4D:5E", "00-1A-2B-3C-4D-5E", "001A2B3C4D5E").
 */
public class EthernetAddress {

    private final byte[] bytes = new byte[6];

    public EthernetAddress(String macAddress) {
        // Every separator is removed wherever it appears, so mixed forms pass. A null becomes
        // empty and fails the length check.
        String hex = macAddress == null ? "" : macAddress.trim().replace(":", "").replace("-", "");
        if (hex.length() != 12) {
            throw new IllegalArgumentException("Not a MAC address : " + macAddress);
        }
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                mac.append(':');
            }
            // Masking turns a negative byte back into 0 to 255, so -1 prints FF.
            mac.append(String.format("%02X", bytes[i] & 0xff));
        }
        return mac.toString();
    }
}
