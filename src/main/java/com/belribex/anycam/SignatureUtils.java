/*
 * Computes and caches, keyed by package name, the MD5 digest of a package's first signing
 * certificate. getSignature is the only path to it. It answers from the map when it can; otherwise
 * it asks PackageManager, hashes the certificate bytes with CryptoUtils and stores the result.
 * init and verify both go through it.
 */
package com.belribex.anycam;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.HashMap;
import java.util.Map;

/**
 * The MD5 digest of a package's signing certificate, which BaseActivity checks on every screen and
 * HttpUtils sends with every request.
 */
public final class SignatureUtils {

    /**
     * Holds only computed digests; an empty result is never stored, so a missing package is looked
     * up again on the next call.
     */
    private static final Map<String, String> digests = new HashMap<>();

    private SignatureUtils() {
    }

    /**
     * Reads the app's own digest ahead of its first use.
     */
    public static void init(Context context) {
        getSignature(context, context.getPackageName());
    }

    /**
     * @return whether the MD5 hex of the package's signing certificate equals expectedMd5
     */
    public static boolean verify(Context context, String packageName, String expectedMd5) {
        // Exact string comparison, so expectedMd5 must be in the same lowercase hex form.
        return getSignature(context, packageName).equals(expectedMd5);
    }

    /**
     * @return lowercase MD5 hex of the package's first signing certificate; "" when the package is
     * not installed or has no signature
     */
    public static synchronized String getSignature(Context context, String packageName) {
        // The method is synchronized on the class, so lookups and inserts into the HashMap never
        // interleave.
        String digest = digests.get(packageName);
        if (digest != null) {
            return digest;
        }
        try {
            // GET_SIGNATURES is the flag that fills info.signatures.
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed; any further ones are ignored.
            digest = CryptoUtils.calculateMd5(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        digests.put(packageName, digest);
        return digest;
    }
}
