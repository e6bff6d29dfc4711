/*
 * Packs an IPv4 address into an IPv6 address string and gets it back. wrapIpv4ToIpv6 XORs each
 * octet with a fixed four-byte key and writes the results into bytes 9, 10, 12 and 13 of an
 * address parsed from a randomly chosen prefix. unwrapIpv6ToIpv4 reads those same four bytes and
 * XORs them with the same key. Because XOR with one key undoes itself, unwrapping a wrapped
 * address gives the original octets in dotted form, whichever prefix was picked.
 */
package com.pribebex.dnspackage;

import java.net.Inet6Address;
import java.net.UnknownHostException;

public class Ipv4ToIpv6WrappingAfin {
	// its take input as ipv4 and return ipv6 address
    // 1) do XOR of four octet with XOR KEY feild
    // 2) take random ipv6 prefix and put the four xored octets of ipv4 in bytes 9, 10, 12 and 13
    // 3) finally OUT PUT IPV6

    private static final byte[] xorKey = {(byte) 0x5a, (byte) 0xc3, (byte) 0x17, (byte) 0xe8};

    private static final String[] ipv6Prefix={"2001:db8:10::",
            "2001:db8:20::",
            "2001:db8:30::","2001:db8:40::",
            "2001:db8:50::","2001:db8:60::",
            "2001:db8:70::","2001:db8:80::","2001:db8:90::","2001:db8:a0::"
    };

    public static void main(String args[]) throws UnknownHostException {

        System.out.println("" + "");
        String sampleIpv4="192.0.2.1";
        String ipv6Address = wrapIpv4ToIpv6(sampleIpv4);
        System.out.println("" + ipv6Address);

        String ipv4Address = unwrapIpv6ToIpv4(ipv6Address);
        System.out.println("" + ipv4Address);
    }

    //input ipv4 format
    public static String wrapIpv4ToIpv6(String ipAddress) throws UnknownHostException {
        byte[] ipv4Bytes = ipToBytes(ipAddress);
        // Java bytes are signed, so an octet of 192 prints here as -64.
        System.out.println(""+ipv4Bytes[0] + " "+ipv4Bytes[1] + " "+ipv4Bytes[2] + " "+ipv4Bytes[3]);
        ipv4Bytes[0] ^= xorKey[0];
        ipv4Bytes[1] ^= xorKey[1];
        ipv4Bytes[2] ^= xorKey[2];
        ipv4Bytes[3] ^= xorKey[3];

        // (int)(Math.random()*100) lies in 0..99, and %10 maps exactly ten of those values to each
        // prefix, so every prefix is equally likely; the prefix only supplies bytes that
        // unwrapIpv6ToIpv4 never reads.
        byte[] ipV6 = IPAddressParserAfin.parseIPv6Literal(ipv6Prefix[((int)(Math.random()*100))%ipv6Prefix.length]);

        // Octets go out of order: the first to byte 9, the second to 13, the third to 10 and the
        // fourth to 12; unwrapIpv6ToIpv4 must read back exactly these positions.
        ipV6[9] = ipv4Bytes[0];
        ipV6[10] = ipv4Bytes[2];
        ipV6[12] = ipv4Bytes[3];
        ipV6[13]= ipv4Bytes[1];

        return Inet6Address.getByAddress(ipV6).getHostAddress();
    }

    public static String unwrapIpv6ToIpv4(String ipv6Address) {
        byte[] ipv6 = IPAddressParserAfin.parseIPv6Literal(ipv6Address);

        byte[] ipv4 = new byte[4];
        ipv4[0] = (byte) ((ipv6[9] ^ xorKey[0]) & 0xFF);
        ipv4[1] = (byte) ((ipv6[13] ^ xorKey[1]) & 0xFF);
        ipv4[2] = (byte) ((ipv6[10] ^ xorKey[2]) & 0xFF);
        ipv4[3] = (byte) ((ipv6[12] ^ xorKey[3]) & 0xFF);

        return byteArrayToIp(ipv4);//outputIPv4
    }

    public static String byteArrayToIp(byte [] bytes) {
        StringBuilder sb = new StringBuilder();
        // & 0xFF turns each signed byte back into 0..255, e.g. -64 becomes 192.
        sb.append(bytes[0] & 0xFF).append(".");
        sb.append(bytes[1] & 0xFF).append(".");
        sb.append(bytes[2] & 0xFF).append(".");
        sb.append(bytes[3] & 0xFF);
        return sb.toString();
    }

    public static byte[] ipToBytes(String ipAddress) {
        byte[] result = new byte[4];

        String[] ipAddressInArray = ipAddress.split("\\.");

        for (int i = 0; i < 4; i++) {
            // Fewer than four dot-separated parts throws ArrayIndexOutOfBoundsException, a
            // non-numeric part throws NumberFormatException, and parts after the fourth are
            // ignored; & 0xFF keeps only the low eight bits, so "256" becomes 0.
            result[i] = (byte) (Integer.parseInt(ipAddressInArray[i]) & 0xFF);
        }

        return result;
    }



}
