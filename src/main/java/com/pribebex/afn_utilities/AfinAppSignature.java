/*
 * Computes two SHA-1 fingerprints: a Base64 digest of this app's first signing certificate, and a
 * lowercase hex digest of the installed package file of one hard-coded package. The file digest
 * lives in the static provGet, which getProv replaces and getCheckSum returns. getCheckSum
 * therefore reports the last completed hash, or the initial text when no match was found.
 */
package com.pribebex.afn_utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.List;

import opt.log.OmLogger;

public class AfinAppSignature {
    /**
     * Holds a fixed text until getProv finishes a digest and swaps in a new buffer; a failure
     * before that point leaves the old value.
     */
    private static StringBuffer provGet = new StringBuffer("AndroidAppCheckSum");

    public static String getAppSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // The loop returns on its first entry, so only the first certificate counts; with no
            // signatures, or on any exception, the method returns null.
            for (Signature signature : signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT wraps lines, so the returned text ends with a newline.
                final String hashKey = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                if (hashKey != null) {
                    return hashKey;
                }
            }

        } catch (Exception e) {
            OmLogger.logger.info("MainActivity", "Hashkey In Exception");
        }
        return null;
    }

    public static StringBuffer getCheckSum(Context context) {

        // Scans every installed application and hashes the file of each one whose name matches; a
        // failure is logged and does not stop the loop.
        List<ApplicationInfo> packs = context.getPackageManager().getInstalledApplications(0);
        for (int i = 0; i < packs.size(); i++) {
            ApplicationInfo p = packs.get(i);
            if (p.packageName.equals("com.app.madeenaVPN")) {
                OmLogger.logger.info("Signature package: " + p.packageName + ", sourceDir: " + p.sourceDir);
                try {
                    AfinAppSignature.getProv(p.sourceDir);
                } catch (Exception e) {
                    OmLogger.logger.error("ng : Exception: Main" + Log.getStackTraceString(e));
                }
            }
        }
        return provGet;
    }

    public static void getProv(String path) throws Exception {
        @SuppressLint("GetInstance")
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        // Reads in 1024-byte chunks and feeds only the bytes actually read into the digest;
        // try-with-resources closes the stream even on error.
        try (FileInputStream fis = new FileInputStream(path)) {
            byte[] byte_array = new byte[1024];
            int read = 0;
            while ((read = fis.read(byte_array)) != -1) {
                sha1.update(byte_array, 0, read);
            }
        }

        byte[] checkSum = sha1.digest();
        provGet = new StringBuffer("");
        for (int i = 0; i < checkSum.length; i++) {
            // Adding 256 forces three hex digits, and dropping the first leaves a zero-padded
            // pair: byte 0x0A gives 10+256=266, "10a", then "0a".
            provGet.append(Integer.toString((checkSum[i] & 0x000000FF) + 256, 16).substring(1));
        }

    }
}
