/*
 * Keeps locally stored cloud flags in step with the server and with the device's registered
 * storage accounts, and sends server queries when sync is in use. syncCloudSettings is the entry
 * point. On an hourly gate it refreshes account settings and works out whether the cloud-manager
 * or JS cloud route applies. If the account check passes, it then queries the task and ping
 * endpoints. On a separate 12- or 24-hour gate it repeats the refresh and pings when DATABOX is in
 * use. Every helper records its findings through PreferenceAccessor, and later steps read those
 * same keys, so the order of calls matters. CloudCheckTask runs the service and DATABOX checks off
 * the UI thread behind a progress dialog.
 */
package jp.co.milarix.jsbv.geo.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Date;

import jp.co.milarix.jsbv.R;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.ServerAppInfo;
import jp.co.milarix.jsbv.cloud.DeviceInfoProvider;
import jp.co.milarix.jsbv.cloud.DeviceInfoProvider.ChargeInfo;
import jp.co.milarix.jsbv.cloud.DeviceInfoProvider.DeviceTokenInfo;
import jp.co.milarix.jsbv.cloud.DeviceInfoProvider.ProviderException.ProviderMissingException;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.provider.BackupViewerUris.CloudManagementServerUris.AccountInfoUris;
import jp.co.milarix.jsbv.provider.BackupViewerUris.CloudManagementServerUris.AuthPrefsUris;
import jp.co.milarix.jsbv.provider.BackupViewerUris.CloudManagementServerUris.CreateTaskUris;
import jp.co.milarix.jsbv.provider.BackupViewerUris.CloudManagementServerUris.ThumbnailUploadUris;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同期周りのヘルパークラス
 */
public final class CloudSyncHelper {
    private static final String TAG = "d";

    /**
     * プライベートコンストラクタ
     */
    private CloudSyncHelper() {
    }

    /**
     * 同期設定情報を取得する
     */
    public static void syncCloudSettings(Context context) {
        // IDCloudのチェックは前回チェックから1時間以上経過している場合に実施する
        long lastServerCheck = PreferenceAccessor.getLong(context.getContentResolver(),
                "lastJSBVserverCheckDate");
        // The gate compares wall-clock milliseconds against 1000 * 60 * 60 = 3,600,000 ms. For
        // example, a check stored 3,000,000 ms ago is skipped, while one stored 3,700,000 ms ago
        // runs.
        Date today = new Date();
        if (today.getTime() - lastServerCheck > 1000 * 60 * 60) {
            // サーバー側の端末設定を反映する
            if (updateClientSettings(context)) {
                // 以降はIDCloudが有効な場合のみ処理を行う
                boolean isCmEnabled = hasCloudService(context);
                // updateDataboxEnabled replaces the device-token result with whether a Dropbox,
                // Google Drive or DATABOX account is registered, so isCmEnabled ends true only
                // when both hold.
                if (isCmEnabled) {
                    isCmEnabled = updateDataboxEnabled(context);
                }
                boolean isJSCloudEnabled = false;
                // The JS cloud route is tried only when the cloud-manager route did not qualify.
                // updateClientSettings has already called updateJsCloudFlags once, so this reads
                // the same charge information a second time.
                if (!isCmEnabled) {
                    isJSCloudEnabled = updateJsCloudFlags(context);
                }

                // Server queries run only when a service qualified and the account-info query
                // reports result 0 with the local location settings pushed successfully.
                if ((isCmEnabled || isJSCloudEnabled) && isCloudSyncAllowed(context)) {
                    // The return value is not used here; the call only issues the task query.
                    isServerCheckOk(context);
                    // This reads the flag that updateDataboxEnabled may have just written in this
                    // pass. If that step did not run, the previously stored value decides.
                    if (PreferenceAccessor.getBoolean(context.getContentResolver(),
                            "cloudManagerDataboxEnabled")) {
                        pingCloudServer(context);
                    }
                }
            }
            // 最終サーバーチェック日時を更新する
            PreferenceAccessor.setLong(context.getContentResolver(),
                    "lastJSBVserverCheckDate", new Date().getTime());
        }

        // DATABOX利用時は12時間、それ以外は24時間以上経過した場合に実施
        long lastDataboxCheck = PreferenceAccessor.getLong(context.getContentResolver(),
                "lastDataBoxCheckDate");
        // 12 h is 43,200,000 ms and 24 h is 86,400,000 ms; both fit in int arithmetic. The flag is
        // read before the block below can rewrite it, so the interval follows the previously
        // stored DATABOX state.
        long intervalCheck = PreferenceAccessor.getBoolean(context.getContentResolver(),
                "cloudManagerDataboxEnabled") ? 1000 * 60 * 60 * 12
                : 1000 * 60 * 60 * 24;
        if (new Date().getTime() - lastDataboxCheck > intervalCheck) {
            // Like the hourly block, this block runs only when the account refresh succeeds. A
            // failed refresh still moves lastDataBoxCheckDate forward and skips the ping for a
            // full interval. When both intervals have elapsed, refreshAccount is called twice in
            // one pass.
            if (updateClientSettings(context)) {
                // Any exception from the checks or the ping is swallowed, so lastDataBoxCheckDate
                // below is still advanced.
                try {
                    // メイン端末があれば以降を処理
                    boolean isCmEnabled = hasCloudService(context);
                    if (isCmEnabled) {
                        isCmEnabled = updateDataboxEnabled(context);
                    }

                    // 以降は同期が有効な場合のみ処理を行う
                    boolean isDataboxEnabled = PreferenceAccessor
                            .getBoolean(context.getContentResolver(),
                                    "cloudManagerDataboxEnabled");
                    // isCmEnabled here needs both a device token and a registered storage service.
                    // isDataboxEnabled is the stored flag, freshly written whenever
                    // updateDataboxEnabled ran.
                    if (isCmEnabled && isDataboxEnabled) {
                        pingCloudServer(context);
                    }
                } catch (Exception e) {
                }
            }
            // Written unconditionally, so a failed or skipped attempt still waits a full interval
            // before the next try.
            PreferenceAccessor.setLong(context.getContentResolver(),
                    "lastDataBoxCheckDate", new Date().getTime());
        }
    }

    /**
     * 端末設定情報を更新
     */
    private static boolean updateClientSettings(Context context) {
        // Returns true exactly when refreshAccount yields a non-null ServerAppInfo. Everything
        // else in the method is side effects on stored flags.
        boolean success = false;
        ServerAppInfo isLocationAllowoed = JsbvClient.refreshAccount(context);
        if (isLocationAllowoed != null) {
            success = true;
            boolean isPositioningEnabled = PreferenceAccessor.getBoolean(context.getContentResolver(),
                    "positioningEnabled");
            boolean isPickupEnabled = PreferenceAccessor.getBoolean(context.getContentResolver(),
                    "pickupEnabled");
            // The local positioning and pickup flags are overwritten with the server's geoEnabled
            // and recognitionEnabled values only when either one differs, so an unchanged server
            // state causes no writes. Exceptions from these writes are swallowed without changing
            // the return value.
            try {
                // サーバー側と設定が異なる場合のみ設定を反映
                if (isPositioningEnabled != isLocationAllowoed.geoEnabled
                        || isPickupEnabled != isLocationAllowoed.recognitionEnabled) {
                    PreferenceAccessor.setBoolean(context.getContentResolver(),
                            "positioningEnabled", isLocationAllowoed.geoEnabled);
                    PreferenceAccessor.setBoolean(context.getContentResolver(),
                            "pickupEnabled", isLocationAllowoed.recognitionEnabled);
                }
            } catch (Exception e) {
            }

            // When a JS cloud charge or provisioning token exists, pickup is forced on, overriding
            // the server value just copied. Otherwise both cloud-manager flags are set true, which
            // hasCloudService and updateDataboxEnabled can later rewrite.
            if (updateJsCloudFlags(context)) {
                try {
                    PreferenceAccessor.setBoolean(context.getContentResolver(),
                            "pickupEnabled", true);
                } catch (Exception e) {
                }
            } else {
                PreferenceAccessor.setBoolean(context.getContentResolver(),
                        "cloudManagerEnabled", true);
                PreferenceAccessor.setBoolean(context.getContentResolver(),
                        "cloudManagerTargetingServiceEnabled", true);
            }

        } else {
            // クラウド関連の設定を無効にして保存
            PreferenceAccessor.setBoolean(context.getContentResolver(),
                    "cloudManagerEnabled", false);
            PreferenceAccessor.setBoolean(context.getContentResolver(),
                    "jsCloudChargeEnabled", false);
            PreferenceAccessor.setBoolean(context.getContentResolver(),
                    "jscloudProvEnabled", false);
        }
        return success;
    }

    /**
     * 端末設定情報を適用
     */
    private static boolean applyLocationSettings(Context context) {
        // Pushes the stored positioning and pickup flags to the server. When both are off, no
        // request is made and false is returned, so isCloudSyncAllowed treats that case as a
        // failed check.
        boolean isPositioningEnabled = PreferenceAccessor.getBoolean(context.getContentResolver(),
                "positioningEnabled");
        boolean isPickupEnabled = PreferenceAccessor.getBoolean(context.getContentResolver(),
                "pickupEnabled");
        if (isPositioningEnabled || isPickupEnabled) {
            return JsbvClient.updateAccountSettings(context, isPositioningEnabled,
                    isPickupEnabled);
        }
        return false;
    }

    /**
     * 同期が有効になっているかを確認
     * 
     * @return true:同期有効
     */
    private static boolean hasCloudService(Context context) {
        // A non-empty deviceId stores cloud manager as enabled and returns true, and an empty or
        // null id stores false. If getDeviceToken throws, the exception is swallowed, the stored
        // flag keeps its old value and false is returned.
        boolean success = false;
        try {
            // デバイストークンのIDが取得できるか確認
            DeviceTokenInfo deviceTokenInfo = DeviceInfoProvider.getDeviceToken(context);
            if (deviceTokenInfo.deviceId != null && deviceTokenInfo.deviceId.length() > 0) {
                PreferenceAccessor.setBoolean(context.getContentResolver(),
                        "cloudManagerEnabled", true);
                success = true;
            } else {
                PreferenceAccessor.setBoolean(context.getContentResolver(),
                        "cloudManagerEnabled", false);
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * データボックスの利用を確認
     * 
     * @return true:データボックス利用あり
     */
    private static boolean updateDataboxEnabled(Context context) {
        // Only the first cursor row is read. Its auth_preference_list column holds a JSON array of
        // objects, each with a serviceType string. Both preference writes happen only after the
        // whole array is processed, so malformed JSON or a missing serviceType leaves the stored
        // flags untouched and returns false.
        Cursor cursorAuth = null;
        try {
            // アカウントがGoogleDrive、Dropbox、またはDATABOXのいずれかか判定
            Uri uri = AuthPrefsUris.buildUri(1);
            cursorAuth = context.getContentResolver().query(uri, null, null, null, null);
            if (cursorAuth != null && cursorAuth.moveToFirst()) {
                String xml = cursorAuth.getString(cursorAuth
                        .getColumnIndex("auth_preference_list"));
                JSONArray array = new JSONArray(xml);
                int length = array.length();
                boolean isDataboxEnabled = false;
                boolean isDropboxORGoogleDriveEnabled = false;
                for (int i = 0; i < length; i++) {
                    JSONObject json = array.getJSONObject(i);
                    // Example: an array with one com.dropbox entry stores DATABOX false and
                    // targeting true, and returns true. One com.databox entry stores both true. An
                    // empty array, or one with only other service types, stores both false and
                    // returns false. Repeated entries change nothing.
                    if (json.getString("serviceType").equals("com.dropbox")
                            || json.getString("serviceType").equals(
                                    "com.google.drive")) {
                        // DropboxまたはGoogleDriveを使用している場合
                        isDropboxORGoogleDriveEnabled = true;
                    } else if (json.getString("serviceType").equals("com.databox")) {
                        // DATABOXを使用している場合
                        isDataboxEnabled = true;
                        isDropboxORGoogleDriveEnabled = true;
                    }
                }
                if (isDataboxEnabled) {
                    PreferenceAccessor.setBoolean(context.getContentResolver(),
                            "cloudManagerDataboxEnabled", true);
                } else {
                    PreferenceAccessor.setBoolean(context.getContentResolver(),
                            "cloudManagerDataboxEnabled", false);
                }

                // The method returns the targeting flag, which DATABOX also sets, not the DATABOX
                // flag itself.
                if (isDropboxORGoogleDriveEnabled) {
                    PreferenceAccessor.setBoolean(context.getContentResolver(),
                            "cloudManagerTargetingServiceEnabled", true);
                    return true;
                } else {
                    PreferenceAccessor.setBoolean(context.getContentResolver(),
                            "cloudManagerTargetingServiceEnabled", false);
                    return false;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursorAuth != null) {
                cursorAuth.close();
            }
        }
        // Reached when the query gives no cursor or no rows, or after any exception; no flags are
        // written in these cases.
        return false;
    }

    /**
     * JSCloudの利用を確認
     * 
     * @return true:JSC利用あり
     */
    private static boolean updateJsCloudFlags(Context context) {
        // Reads the charge and provisioning token strings and stores one flag for each, true when
        // non-empty. Returns true when either token is present.
        boolean success = false;

        String chargeToken = null;
        String provToken = null;
        try {
            ChargeInfo chargeInfo = DeviceInfoProvider.getChargeInfo(context);
            chargeToken = chargeInfo.chargeId;
            provToken = chargeInfo.provDeviceId;
        } catch (ProviderMissingException e) {
            // When the provider holding charge info is missing, only the device charge id is
            // tried. provToken stays null, so jscloudProvEnabled will be stored false.
            try {
                chargeToken = DeviceInfoProvider.getDeviceCharge(context).chargeId;
            } catch (Exception e2) {
                return false;
            }
        } catch (Exception e) {
            // Any other failure returns false before either flag is written, leaving both previous
            // values in place.
            return false;
        }

        boolean foundCharge = (chargeToken != null && chargeToken.length() > 0);
        boolean foundProv = (provToken != null && provToken.length() > 0);

        if (foundCharge) {
            PreferenceAccessor.setBoolean(context.getContentResolver(),
                    "jsCloudChargeEnabled", true);
        } else {
            PreferenceAccessor.setBoolean(context.getContentResolver(),
                    "jsCloudChargeEnabled", false);
        }
        if (foundProv) {

            PreferenceAccessor.setBoolean(context.getContentResolver(),
                    "jscloudProvEnabled", true);
        } else {
            PreferenceAccessor.setBoolean(context.getContentResolver(),
                    "jscloudProvEnabled", false);
        }
        success = foundCharge || foundProv;
        return success;
    }

    /**
     * 同期利用可能かどうかを確認 (浅い検証）
     * 
     * @return true:同期可能
     */
    private static boolean isCloudSyncAllowed(Context context) {
        // A result of 0 in the first account-info row defers to applyLocationSettings. A non-zero
        // result, an empty cursor or any exception gives false.
        Cursor cursor = null;
        try {
            // アカウント情報を取得する
            Uri uri = AccountInfoUris.getUri();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("result")) == 0) {
                    // 端末の位置情報設定を適用する
                    if (applyLocationSettings(context)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * 端末同期が有効かどうかを確認 (IDCloudサーバー接続確認のみ）
     * 
     * @return true:同期可能
     */
    public static boolean isServerCheckOk(Context context) {
        // True only when the task query returns a first row whose result column is 0. A null or
        // empty cursor, or any exception, gives false.
        Cursor cursor = null;
        try {
            Uri uri = CreateTaskUris.getUri();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("result")) == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * IDCloudサーバーへの問い合わせを実行する
     * 
     * @return true:問い合わせ成功
     */
    public static boolean pingCloudServer(Context context) {
        // The query itself is the request; the cursor is closed without being read. True is
        // returned unless the query throws, including when it returns null.
        Cursor pingCursor = null;
        try {
            Uri pingUri = ThumbnailUploadUris.getUri();
            pingCursor = context.getContentResolver().query(pingUri, null, null, null, null);

        } catch (Exception e) {
            return false;
        } finally {
            if (pingCursor != null) {
                pingCursor.close();
            }
        }
        return true;
    }

    /**
     * IDCloudの利用状況をバックグラウンドで確認する
     */
    public static class CloudCheckTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Serves both the dialog built in onPreExecute and the content-resolver queries made in
         * doInBackground.
         */
        private Context context;
        private ProgressDialog progressDialog;
        private Boolean inProgress;

        /**
         * Must be set through setListener before the task completes, because onPostExecute calls
         * it without a null check.
         */
        private CheckListener listener;

        public CloudCheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // インジケータの表示
            inProgress = true;
            // Runs on the UI thread before doInBackground, so the dialog stays up for the whole
            // check.
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // IDCloudが有効な場合のみ処理を行う
            boolean isCmEnabled = hasCloudService(context);
            // This is the same chain as in syncCloudSettings: the result is true only with a
            // device token and a registered Dropbox, Google Drive or DATABOX account. Both calls
            // also update the stored flags.
            if (isCmEnabled) {
                return updateDataboxEnabled(context);
            }
            return isCmEnabled;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // インジケータの終了
            dismissProgressDialog();
            inProgress = false;

            // The listener receives the Boolean from doInBackground on the UI thread.
            listener.onResult(result);
        }

        /** インジケータの表示 **/
        public void showProgressDialog() {
            // Replaces any earlier dialog reference. dismissProgressDialog must run only after
            // this, because it dereferences progressDialog and then clears it.
            progressDialog = new ProgressDialog(context);
            String message = context.getResources().getString(R.string.connect_CMServer);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        /** インジケータの消去 **/
        public void dismissProgressDialog() {
            progressDialog.dismiss();
            progressDialog = null;
        }

        public void setListener(CheckListener listener) {
            this.listener = listener;
        }

        /**
         * A concrete class with an empty onResult, so callers subclass it and override only
         * onResult.
         */
        public static class CheckListener {
            public void onResult(Boolean result) {
            }
        }
    }
}
