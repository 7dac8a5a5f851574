package com.priravel.browser.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through android.location.Geocoder. Found addresses are kept, and a call with
 * useCache reuses the one found before for the same coordinates.
 */
public class AddressResolver {
    private final Context context;
    private final HashMap<String, Address> cache = new HashMap<String, Address>();

    public AddressResolver(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no geocoder is present, the lookup fails or nothing is found.
     */
    public Address resolve(double latitude, double longitude, boolean useCache) {
        String key = latitude + "," + longitude;
        if (useCache) {
            synchronized (cache) {
                Address cached = cache.get(key);
                if (cached != null) {
                    return cached;
                }
            }
        }
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            synchronized (cache) {
                cache.put(key, address);
            }
            return address;
        } catch (IOException | IllegalArgumentException e) {
            Log.w("AddressResolver", "reverse geocoding failed", e);
            return null;
        }
    }
}
