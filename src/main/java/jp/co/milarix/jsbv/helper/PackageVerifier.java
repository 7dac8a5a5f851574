/*
 * Decides whether a package, or the package that owns a content provider authority, is one of a
 * fixed set of allowed apps signed with an expected certificate. The package name is first looked
 * up in a fixed map of expected digests. Only when it is present is the installed package's single
 * signing certificate hashed with SHA-256, written as uppercase hex and compared with the stored
 * value. Any failure along the way yields false rather than an exception: an unknown package, no
 * provider, several signers or a missing algorithm.
 */
package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PackageVerifier {
    /**
     * Values are 64 uppercase hex characters, the form toHexString produces, so they compare with
     * equals as written.
     */
    private static final Map<String, String> SIGNATURE_HASHES = new HashMap<>();
    static {
        SIGNATURE_HASHES.put("com.priravel.browser",
                "4566EBFC928EA019B3BBE27A80D7376DD8D40140EF8BD1B527D945FA2A4DBDAF");
        SIGNATURE_HASHES.put("jp.co.milarix.backup",
                "51BFCB68C11AFB4D6B1D93B2AC407BA4357D1A31DAC4CE5618A20EC6D263DD90");
    }

    public static boolean isVerifiedPackage(Context context, String packageName) {
        return matchesSignature(context, packageName);
    }

    public static boolean isVerifiedProvider(Context context, @NonNull String authority) {
        // An authority that no installed provider resolves to gives a null package, which the map
        // lookup then rejects.
        return matchesSignature(context, getProviderPackage(context, authority));
    }

    @Nullable
    private static String getProviderPackage(Context context, @NonNull String authority) {
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(authority, 0);
        return provider != null
                ? provider.packageName
                : null;
    }

    private static boolean matchesSignature(Context context, @Nullable String packageName) {
        // HashMap accepts a null key, so a null package name just finds no entry and returns
        // false.
        String expectedSignatureHash = SIGNATURE_HASHES.get(packageName);
        if (expectedSignatureHash == null) {
            return false;
        }

        String actualSignatureHash = getSignatureHash(context, packageName);
        return expectedSignatureHash.equals(actualSignatureHash);
    }

    /**
     * 指定されたパッケージのセキュリティ証明書のハッシュ値を16進数形式で取得します。
     *
     * @param packageName  ハッシュ値取得対象のパッケージ名
     * @return 16進数形式のハッシュ値
     */
    @Nullable
    private static String getSignatureHash(Context context, @Nullable String packageName) {
        if (packageName == null) {
            return null;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageVerifyUtil", "not found package", e);
            return null;
        }
        // Only a package with exactly one signing certificate is accepted; zero or several give
        // null and so no match.
        if (packageInfo.signatures.length != 1) {
            Log.e("PackageVerifyUtil", "illegal signatures length=" + packageInfo.signatures.length);
            return null;
        }
        return toHexString(sha256(packageInfo.signatures[0].toByteArray()));
    }

    @Nullable
    private static byte[] sha256(@Nullable byte[] digestSource) {
        if (digestSource == null) {
            return null;
        }

        try {
            MessageDigest digest  = MessageDigest.getInstance("SHA-256");
            return digest.digest(digestSource);
        } catch (NoSuchAlgorithmException e) {
            Log.e("PackageVerifyUtil", "unusable algorithm", e);
            return null;
        }
    }

    @Nullable
    private static String toHexString(@Nullable byte[] binary) {
        if (binary == null) {
            return null;
        }

        StringBuilder hexBuilder = new StringBuilder();
        for (byte aByte : binary) {
            // %02X pads and uppercases, and a negative byte is printed as unsigned; e.g. -1
            // becomes "FF" and 10 becomes "0A".
            hexBuilder.append(String.format("%02X", aByte));
        }
        return hexBuilder.toString();
    }
}
