/*
 * Splits the text at "::" into a leading and a trailing run of hex groups, checks the group
 * counts, and writes the groups into 16 bytes whose gap stays zero.
 */
package com.pribebex.dnspackage;

/**
 * Parses IPv6 literals such as "2001:db8::1" without any name look-up.
 */
public class IPAddressParserAfin {

    /**
     * The 16 bytes of the literal, or null when the text is not one.
     */
    public static byte[] parseIPv6Literal(String text) {
        if (text == null) {
            return null;
        }
        // The -1 limit keeps empty pieces, so "::" gives two empty halves and "1::" gives ["1",
        // ""]; two "::" give three pieces and fail.
        String[] halves = text.split("::", -1);
        if (halves.length > 2) {
            return null;
        }
        int[] head = parseGroups(halves[0]);
        int[] tail = halves.length == 2 ? parseGroups(halves[1]) : new int[0];
        // Without "::" exactly 8 groups are needed; with it at most 7, so the gap stands for at
        // least one group. For "2001:db8::1" head is [0x2001, 0xdb8] and tail is [1], 3 groups in
        // all.
        if (head == null || tail == null || (halves.length == 1 ? head.length != 8 : head.length + tail.length > 7)) {
            return null;
        }
        byte[] address = new byte[16];
        for (int i = 0; i < head.length; i++) {
            address[2 * i] = (byte) (head[i] >> 8);
            address[2 * i + 1] = (byte) head[i];
        }
        for (int i = 0; i < tail.length; i++) {
            // Tail groups are right-aligned: for a one-group tail, i 0 gives at 14, filling bytes
            // 14 and 15.
            int at = 16 - 2 * (tail.length - i);
            address[at] = (byte) (tail[i] >> 8);
            address[at + 1] = (byte) tail[i];
        }
        return address;
    }

    private static int[] parseGroups(String part) {
        if (part.isEmpty()) {
            return new int[0];
        }
        String[] groups = part.split(":", -1);
        int[] values = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            if (!groups[i].matches("[0-9a-fA-F]{1,4}")) {
                return null;
            }
            values[i] = Integer.parseInt(groups[i], 16);
        }
        return values;
    }
}
