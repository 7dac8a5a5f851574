/*
 * Holds the fixed content URIs of the geo access provider; the nested class builds one versioned
 * path, get_live_country/v1, once from the shared base.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.net.Uri;

public class GeoAccessUris {
    private static final Uri BASE_URI = Uri.parse("content://jp.co.milarix.jsbv.geo.provider.geoaccessprovider");

    public static final class LiveCountryUris {
        private static final Uri LIVE_COUNTRY_URI = Uri.withAppendedPath(BASE_URI, "get_live_country/v1");

        public static Uri getLiveCountryUri() {
            return LIVE_COUNTRY_URI;
        }
    }

}
