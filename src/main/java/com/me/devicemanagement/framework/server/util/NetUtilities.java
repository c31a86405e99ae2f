package com.me.devicemanagement.framework.server.util;

/**
 * Conversions of IPv4 addresses.
 */
public final class NetUtilities {

    private NetUtilities() {
    }

    /**
     * The IPv4 address in dotted form ("10.0.0.1") as a number (a.b.c.d gives
     * a*2^24 + b*2^16 + c*2^8 + d), as ResourceIPRel.IPADDR_LONG holds it.
     *
     * @throws IllegalArgumentException when the text is not four numbers 0-255 separated by dots
     */
    public static Long getAddrLong(String address) {
        if (address == null) {
            throw new IllegalArgumentException("No IPv4 address given");
        }
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        long value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address, ex);
            }
            if (part.isEmpty() || octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /** The number back in dotted form; the inverse of getAddrLong. */
    public static String getAddrString(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Not an IPv4 address value: " + value);
        }
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
