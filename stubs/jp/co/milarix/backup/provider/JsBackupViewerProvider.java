// Stand-in for the companion backup app's provider (authority
// jp.co.milarix.backup.provider.jsbackupviewerprovider, package jp.co.milarix.backup), another program
// on the device. Answers the URIs of BackupViewerUris with the columns DeviceInfoProvider, CloudSyncHelper,
// BackupHelper, Media and MediaDownloadService read: the device ids it holds, and result rows for the
// task URIs. The start and the tests install it under its own package, signed with its own (not the
// maker's) certificate, the way the host would; PackageVerifier's signature check therefore refuses it.
// It answers unpaid (no charge id); a test that needs a charge sets chargeId itself.
package jp.co.milarix.backup.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class JsBackupViewerProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.milarix.backup.provider.jsbackupviewerprovider";

    /** device ids of this device, as the backup app holds them */
    public static String manageDeviceId = "manage-device-1";
    public static String token = "token-1";
    public static String js3DeviceId = "js3-device-1";
    public static String chargeId = null;
    public static String provDeviceId = null;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/preferences/v1")) {
            return row(projection, new String[] {"devid", "token"}, manageDeviceId, token);
        }
        if (path.equals("/js3/preferences/v1")) {
            return row(projection, new String[] {"device_id", "charge_id"}, js3DeviceId, chargeId);
        }
        if (path.equals("/js3/preferences/v2")) {
            return row(projection, new String[] {"device_id", "charge_id", "prov_device_id"},
                    js3DeviceId, chargeId, provDeviceId);
        }
        if (path.endsWith("/auth_prefs/v1")) {
            return row(null, new String[] {"result", "auth_preference_list"}, "0", "[]");
        }
        if (path.endsWith("/exist_image/v1")) {
            return row(null, new String[] {"result", "exist"}, "0", "false");
        }
        if (path.endsWith("/download/v1")) {
            // the backup app saves the file and hands back where it put it
            File file = new File(getContext().getCacheDir(), "backup_download/" + uri.getLastPathSegment()
                    + "_" + Math.abs(uri.toString().hashCode()));
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                return row(null, new String[] {"result", "download_path"}, "1", null);
            }
            return row(null, new String[] {"result", "download_path"}, "0", file.getAbsolutePath());
        }
        return row(null, new String[] {"result"}, "0");
    }

    /** One row; projection (when given) picks and orders the columns. */
    private static Cursor row(String[] projection, String[] columns, String... values) {
        String[] cols = projection != null ? projection : columns;
        MatrixCursor c = new MatrixCursor(cols);
        Object[] out = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                if (columns[j].equals(cols[i])) out[i] = values[j];
            }
        }
        c.addRow(out);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
