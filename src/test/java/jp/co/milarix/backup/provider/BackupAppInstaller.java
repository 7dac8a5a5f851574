package jp.co.milarix.backup.provider;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import org.robolectric.Robolectric;

/**
 * Installs the companion backup app's provider stand-in the way the device has it: its own package
 * jp.co.milarix.backup, signed with its own (not the maker's) certificate, provider exported under
 * its authority. Used by the start and the tests.
 */
public final class BackupAppInstaller {

    private BackupAppInstaller() {
    }

    public static void install(Context context) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "jp.co.milarix.backup";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.signatures = new Signature[] {new Signature("0102030405060708")};
        ProviderInfo provider = new ProviderInfo();
        provider.authority = JsBackupViewerProvider.AUTHORITY;
        provider.packageName = pkg.packageName;
        provider.name = JsBackupViewerProvider.class.getName();
        provider.exported = true;
        provider.applicationInfo = pkg.applicationInfo;
        pkg.providers = new ProviderInfo[] {provider};
        shadowOf(context.getPackageManager()).installPackage(pkg);
        Robolectric.buildContentProvider(JsBackupViewerProvider.class).create(provider);
    }
}
