/*
 * Writes text into the configuration file in the app's files directory and checks
 * InformationProv.fetchServerConfig. The result is null for a missing file, for non-JSON text, and
 * for an entry lacking the protocol part, SniList and Certificate. Otherwise it is a servers list
 * whose port and protocol are split from "443/6". Also checks that
 * ConstantsProv.catchExceptionStackTrace returns the full trace as text.
 */
package com.pribebex.provisioningclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformationProvTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Files.write truncates by default, so each call replaces the whole file.
     */
    private void store(String text) throws Exception {
        Files.write(new File(context.getFilesDir(), ConstantsProv.CONFIG_FILE_NAME).toPath(),
                text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void missingOrUnreadableConfigurationGivesNull() throws Exception {
        // A fresh Robolectric application has no configuration file yet, which covers the
        // missing-file case.
        assertNull(InformationProv.fetchServerConfig(context));
        store("not json");
        assertNull(InformationProv.fetchServerConfig(context));
        store("[{\"ServerName\": \"Oslo\", \"ServerIP\": \"192.0.2.7\", \"ServerPortAndProtocol\": \"443\"}]");
        assertNull(InformationProv.fetchServerConfig(context));
    }

    @Test
    public void storedServersAreRead() throws Exception {
        // "443/6" splits at the slash into port 443 and protocol 6.
        store("[{\"ServerName\": \"Oslo\", \"ServerIP\": \"192.0.2.7\", \"ServerPortAndProtocol\": \"443/6\","
                + " \"SniList\": [\"a.example.org\", \"b.example.org\"], \"Certificate\": \"CERT\"}]");
        ServerDetailsprov server = InformationProv.fetchServerConfig(context).servers.get(0);
        assertEquals("Oslo", server.getName());
        assertEquals("192.0.2.7", server.getIp());
        assertEquals(443, server.getPort());
        assertEquals(6, server.getProtocol());
        assertEquals("b.example.org", server.getSniList().get(1));
        assertEquals("CERT", server.getCertificate());
    }

    @Test
    public void stackTraceAsTextNamesExceptionAndPlace() {
        String trace = ConstantsProv.catchExceptionStackTrace(new IllegalStateException("broken"));
        // The text starts with the exception's toString and includes this test method's frame, so
        // the whole stack trace is kept, not only the message.
        assertTrue(trace.startsWith("java.lang.IllegalStateException: broken"));
        assertTrue(trace.contains("InformationProvTest.stackTraceAsTextNamesExceptionAndPlace"));
    }
}
