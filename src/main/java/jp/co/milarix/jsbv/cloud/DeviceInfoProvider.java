/*
 * Reads device and charge identifiers from another package's content provider. Each getter first
 * asks PackageVerifier to verify that provider package, then queries one BackupViewerUris URI with
 * a fixed projection and turns the first row into an immutable value object. Failures surface as
 * two checked exceptions. ProviderMissingException covers a failed verification or a query
 * throwing UnsupportedOperationException. NoRowException covers a null or empty cursor.
 */
package jp.co.milarix.jsbv.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.co.milarix.jsbv.error.JsbvErrors;
import jp.co.milarix.jsbv.helper.PackageVerifier;
import jp.co.milarix.jsbv.provider.BackupViewerUris;

public class DeviceInfoProvider {

    /**
     * Values are read by position, so the projection order alone puts devid into deviceId and
     * token into token.
     */
    public static DeviceTokenInfo getDeviceToken(@NonNull Context ctx) throws ProviderException.ProviderMissingException, ProviderException.NoRowException {
        if (!PackageVerifier.isVerifiedProvider(ctx, "jp.co.milarix.backup.provider.jsbackupviewerprovider")) {
            throw new ProviderException.ProviderMissingException();
        }
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = BackupViewerUris.PreferencesUris.getUri();
        String[] projection = { "devid", "token" };
        // try-with-resources closes the cursor on every exit, including the NoRowException path,
        // and skips the close when query returned null.
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            // Only the first row is used; any further rows are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                String devId = cursor.getString(0);
                String token = cursor.getString(1);
                return new DeviceTokenInfo(devId, token);
            } else {
                throw new ProviderException.NoRowException();
            }

        } catch (UnsupportedOperationException e) {
            throw new ProviderException.ProviderMissingException(e);
        }
    }

    /**
     * Same flow against the V1 preferences URI; the charge_id value passes through a local named
     * token and is stored as chargeId.
     */
    @Deprecated
    @NonNull
    public static DeviceChargeInfo getDeviceCharge(@NonNull Context ctx) throws ProviderException.ProviderMissingException, ProviderException.NoRowException {
        if (!PackageVerifier.isVerifiedProvider(ctx, "jp.co.milarix.backup.provider.jsbackupviewerprovider")) {
            throw new ProviderException.ProviderMissingException();
        }
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = BackupViewerUris.Js3PreferencesV1Uris.getUri();
        String[] projection = { "device_id", "charge_id" };
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String devId = cursor.getString(0);
                String token = cursor.getString(1);
                return new DeviceChargeInfo(devId, token);
            } else {
                throw new ProviderException.NoRowException();
            }

        } catch (UnsupportedOperationException e) {
            throw new ProviderException.ProviderMissingException(e);
        }
    }

    /**
     * Same flow against the V2 URI with a third column, prov_device_id, which hasProvDevice later
     * tests.
     */
    public static ChargeInfo getChargeInfo(@NonNull Context ctx) throws ProviderException.ProviderMissingException, ProviderException.NoRowException {
        if (!PackageVerifier.isVerifiedProvider(ctx, "jp.co.milarix.backup.provider.jsbackupviewerprovider")) {
            throw new ProviderException.ProviderMissingException();
        }
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = BackupViewerUris.Js3PreferencesV2Uris.getUri();
        String[] projection = { "device_id", "charge_id", "prov_device_id" };
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String devId = cursor.getString(0);
                String chargeId = cursor.getString(1);
                String provDevId = cursor.getString(2);
                return new ChargeInfo(devId, chargeId, provDevId);
            } else {
                throw new ProviderException.NoRowException();
            }

        } catch (UnsupportedOperationException e) {
            throw new ProviderException.ProviderMissingException(e);
        }
    }

    /**
     * The constructors are private, so only DeviceInfoProvider can create these exceptions;
     * callers can catch the base type or either subclass.
     */
    public abstract static class ProviderException extends JsbvErrors.ProviderException {
        private ProviderException() {
        }
        private ProviderException(Throwable throwable) {
            super(throwable);
        }
        public static class ProviderMissingException extends ProviderException {
            private ProviderMissingException() {
            }
            private ProviderMissingException(UnsupportedOperationException e) {
                super(e);
            }
        }
        public static class NoRowException extends ProviderException {
            private NoRowException() {
            }
        }
    }

    /**
     * Snapshot of one V2 row; the constructor accepts null for every field.
     */
    public static class ChargeInfo {
        @Nullable
        public final String deviceId;
        @Nullable
        public final String chargeId;
        @Nullable
        public final String provDeviceId;

        private ChargeInfo(@Nullable String deviceId, @Nullable  String chargeId, @Nullable String provDeviceId) {
            this.deviceId = deviceId;
            this.chargeId = chargeId;
            this.provDeviceId = provDeviceId;
        }

        /**
         * False for null or "", true for any other string.
         */
        public boolean hasProvDevice() {
            return provDeviceId != null && provDeviceId.length() > 0;
        }
    }

    public static class DeviceTokenInfo {
        @Nullable
        public final String deviceId;
        public final String token;
        private DeviceTokenInfo(@Nullable String deviceId, @Nullable String token) {
            this.deviceId = deviceId;
            this.token = token;
        }
    }

    public static class DeviceChargeInfo {
        @Nullable
        public final String deviceId;
        @Nullable
        public final String chargeId;
        private DeviceChargeInfo(@Nullable String deviceId, @Nullable String chargeId) {
            this.deviceId = deviceId;
            this.chargeId = chargeId;
        }
    }

}
