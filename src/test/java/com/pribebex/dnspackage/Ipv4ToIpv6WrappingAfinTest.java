/*
 * Checks that wrapping an IPv4 address into a "2001:db8:" IPv6 address and unwrapping it gives
 * back the same IPv4. It also checks that main prints a wrapped sample followed by its unwrapped
 * form, and that parseIPv6Literal returns 16 bytes for valid literals and null for anything else.
 */
package com.pribebex.dnspackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Ipv4ToIpv6WrappingAfinTest {

    @Test
    public void wrappedAddressUnwrapsToTheSameIpv4() throws Exception {
        String ipv6 = Ipv4ToIpv6WrappingAfin.wrapIpv4ToIpv6("192.0.2.1");
        assertTrue(ipv6.startsWith("2001:db8:"));
        assertEquals("192.0.2.1", Ipv4ToIpv6WrappingAfin.unwrapIpv6ToIpv4(ipv6));
        assertEquals("203.0.113.254", Ipv4ToIpv6WrappingAfin.unwrapIpv6ToIpv4(
                Ipv4ToIpv6WrappingAfin.wrapIpv4ToIpv6("203.0.113.254")));
    }

    @Test
    public void mainPrintsWrappedAndUnwrappedSample() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured with autoflush and restored in finally, even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Ipv4ToIpv6WrappingAfin.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // "\\R" splits on any line break; only the last two lines are checked, so earlier output
        // from main does not matter.
        String[] lines = printed.toString().trim().split("\\R");
        assertTrue(lines[lines.length - 2].startsWith("2001:db8:"));
        assertEquals("192.0.2.1", lines[lines.length - 1]);
    }

    @Test
    public void ipv6LiteralsParseAndOtherTextIsRefused() {
        // "::" fills the zero groups, so the final groups a and 1 land in bytes 12–13 and 14–15:
        // byte 13 is 0x0a, byte 15 is 0x01, and byte 0 is 0x20 from 2001.
        byte[] address = IPAddressParserAfin.parseIPv6Literal("2001:db8::a:1");
        assertEquals(0x20, address[0]);
        assertEquals(0x0a, address[13]);
        assertEquals(0x01, address[15]);
        assertEquals(16, IPAddressParserAfin.parseIPv6Literal("1:2:3:4:5:6:7:8").length);
        // The refusals cover dotted IPv4, two "::", too few groups without "::", and a host name.
        assertNull(IPAddressParserAfin.parseIPv6Literal("192.0.2.1"));
        assertNull(IPAddressParserAfin.parseIPv6Literal("1::2::3"));
        assertNull(IPAddressParserAfin.parseIPv6Literal("1:2:3"));
        assertNull(IPAddressParserAfin.parseIPv6Literal("example.org"));
    }
}
