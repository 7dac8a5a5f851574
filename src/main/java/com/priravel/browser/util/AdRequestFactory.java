/*
 * Builds an ad request that marks two fixed device identifiers as test devices, so those devices
 * receive test ads instead of live ones.
 */
package com.priravel.browser.util;

import com.google.android.gms.ads.AdRequest;

public class AdRequestFactory {

    public static AdRequest createTestRequest() {
        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("9BB8F174895063AF597812BFAAD9D407")
                .build();
    }

}
