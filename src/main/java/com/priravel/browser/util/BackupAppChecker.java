/*
 * Reports whether the backup app is installed and new enough: 1 when its package is missing, 2
 * when its versionCode is below 113, otherwise 3. For example, versionCode 112 gives 2 and 113
 * gives 3.
 */
package com.priravel.browser.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public class BackupAppChecker {

    private static final int MIN_VERSION_CODE_FOR_INDEXING = 113;

    public static int getBackupAppState(@NonNull final Context context) {
        final PackageManager pm = context.getPackageManager();
        final int versionCode;
        try {
            final PackageInfo info = pm.getPackageInfo("jp.co.milarix.backup", PackageManager.GET_META_DATA);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }

        if (versionCode < MIN_VERSION_CODE_FOR_INDEXING) {
            return 2;
        } else {
            return 3;
        }
    }

}
