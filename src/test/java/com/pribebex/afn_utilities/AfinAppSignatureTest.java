/*
 * Exercises AfinAppSignature against package info that Robolectric's package manager lets the test
 * change. The signature must be the Base64 text of the SHA-1 of the first signing certificate. The
 * checksum must be the lowercase hex SHA-1 of the file at applicationInfo.sourceDir.
 */
package com.pribebex.afn_utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AfinAppSignatureTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the object the package manager serves, so changes made to it here are seen by the
     * code under test.
     */
    private final PackageInfo packageInfo =
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());

    @Test
    public void signatureIsBase64OfSha1OfFirstSignature() throws Exception {
        byte[] signature = {0x30, 0x01, 0x02, 0x7f};
        // A second, different signature is added so that the assertion shows only the first one is
        // hashed.
        packageInfo.signatures = new Signature[]{new Signature(signature), new Signature(new byte[]{9})};
        // java.util's encoder adds no line break, so the trailing newline that getAppSignature
        // returns is appended to the expected text.
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(signature)) + "\n";
        assertEquals(expected, AfinAppSignature.getAppSignature(context));
    }

    @Test
    public void checkSumIsHexSha1OfTheAppsApkAndStaysWhenUnreadable() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[]{0x0a, (byte) 0xff, 0x00, 0x42});
        packageInfo.applicationInfo.sourceDir = apk.getPath();
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(apk.toPath()))) {
            // "%02x" keeps leading zeros, so a digest byte 0x0a becomes "0a" and the hex is always
            // 40 characters.
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), AfinAppSignature.getCheckSum(context).toString());
        // With sourceDir pointing at a file that does not exist, the earlier checksum is still
        // returned, so a failed read leaves the previous value in place.
        packageInfo.applicationInfo.sourceDir = apk.getPath() + ".missing";
        assertEquals(expected.toString(), AfinAppSignature.getCheckSum(context).toString());
    }
}
