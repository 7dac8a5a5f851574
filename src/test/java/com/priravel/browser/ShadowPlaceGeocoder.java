/*
 * Robolectric shadow for Geocoder, active only in tests that list it in @Config. Reverse lookups
 * give one address per call, whatever maxResults asks. Forward lookups answer only the exact name
 * "Tokyo Station", and any other name, including a different case, yields an empty list.
 */
package com.priravel.browser;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder: an address line for any position, and Tokyo Station's position for its
 * name.
 */
@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {
	public static final double STATION_LAT = 35.6812;
	public static final double STATION_LON = 139.7671;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		Address a = at(latitude, longitude);
		a.setAddressLine(0, "Japan");
		// Locale.US keeps a dot as the decimal mark, so (35.68, 139.76) gives "Tokyo 35.6800
		// 139.7600" under any default locale.
		a.setAddressLine(1, String.format(Locale.US, "Tokyo %.4f %.4f", latitude, longitude));
		return list(a);
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		return "Tokyo Station".equals(name) ? list(at(STATION_LAT, STATION_LON)) : new ArrayList<Address>();
	}

	private static Address at(double latitude, double longitude) {
		Address a = new Address(Locale.JAPAN);
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		return a;
	}

	private static List<Address> list(Address a) {
		List<Address> l = new ArrayList<Address>();
		l.add(a);
		return l;
	}
}
