/*
 * SHA-1 of the app's first signing certificate as lower-case hex, "" when the app is unsigned.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * Hashes the first signing certificate from the app's own PackageInfo with SHA-1 and hex-encodes
 * it, returning "" when no signature is present; lookup or digest errors propagate to the caller.
 */
public final class AppSignatureProvider {
    private AppSignatureProvider() {
    }

    @SuppressWarnings("deprecation")
    public static String getSha1(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        // Only signatures[0] is hashed; any further certificates are ignored.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // "%02x" keeps leading zeros and prints bytes unsigned, so 0x0a gives "0a" and -1
            // gives "ff", and the 20-byte digest always yields 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
