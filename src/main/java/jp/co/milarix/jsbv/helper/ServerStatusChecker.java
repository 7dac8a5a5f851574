/*
 * Creates a LicenseClient, calls fetchLicense and returns true only when getStatusCode3 is 403 or
 * 404; an IOException yields false.
 */
package jp.co.milarix.jsbv.helper;

import java.io.IOException;

import jp.co.milarix.jsbv.client.LicenseClient;

public class ServerStatusChecker {
    public static boolean isForbiddenOrNotFound() {
        LicenseClient client = new LicenseClient();
        try {
            int backupVersion = client.fetchLicense().getStatusCode3();
            return backupVersion == 403 || backupVersion == 404;
        } catch (IOException e) {
            return false;
        }
    }
}
