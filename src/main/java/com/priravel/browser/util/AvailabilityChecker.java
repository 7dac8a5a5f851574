package com.priravel.browser.util;

import android.content.Context;

public class AvailabilityChecker {
    /**
     * True sends the app to state 3 of CheckApplicationAvailabilityService. The rule is
     * BackupAppChecker's state 3: the backup app is installed in version 113 or later, which does
     * the indexing itself.
     */
    public static boolean check(Context context) {
        return BackupAppChecker.getBackupAppState(context) == 3;
    }
}
