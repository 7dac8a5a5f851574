/*
 * Exposes single preference values as one-row cursors, with one URI per key under preference/. Six
 * static maps fix each known key's type and default. query reads the value through GeoPreferences
 * with that default, and update writes the "value" entry of the ContentValues through the matching
 * typed setter, then notifies observers of the key's URI. A key found in none of the maps is
 * rejected with IllegalStateException, and insert and delete are not supported.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GeoPreferenceProvider extends ContentProvider {
	
	/**
	 * The wildcard matches one path segment, which is taken as the preference key.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
	static {
		uriMatcher.addURI(
				"jp.co.milarix.jsbv.geo.provider", "preference/*", 1);
	}
	
	/**
	 * Both query and update choose a key's type from the first map that contains it, in the order
	 * boolean, float, double, int, long, string; floatDefaults holds no keys.
	 */
	private static final Map<String, Boolean> booleanDefaults;
	private static final Map<String, Float>   floatDefaults;
	private static final Map<String, Integer> intDefaults;
	private static final Map<String, Long>    longDefaults;
	private static final Map<String, Double>  doubleDefaults;
	private static final Map<String, String> stringDefaults;

	static {
	    Map<String, Boolean> booleanMap;
	    Map<String, Float> floatMap;
	    Map<String, Integer> intMap;
	    Map<String, Long> longMap;
	    Map<String, Double> doubleMap;
	    Map<String, String> stringMap;

		booleanMap = new HashMap<String, Boolean>();
		booleanMap.put("geoDefault", false);
		booleanMap.put("eulaEnabled", false);
		booleanMap.put("positioningEnabled", false);
		booleanMap.put("pickupEnabled", false);
		booleanMap.put("jsCloudChargeEnabled", false);
		booleanMap.put("jscloudProvEnabled", false);
		booleanMap.put("cloudManagerEnabled", false);
		booleanMap.put("cloudManagerTargetingServiceEnabled", false);
		booleanMap.put("cloudManagerDataboxEnabled", false);
		booleanMap.put("localePositionEnabled", false);
		booleanMap.put("myHomeEnabled", false);
		booleanDefaults = Collections.unmodifiableMap(booleanMap);
		
		floatMap = new HashMap<String, Float>();
		floatDefaults = Collections.unmodifiableMap(floatMap);
		
		doubleMap = new HashMap<String, Double>();
		doubleMap.put("lastLocationFixedLatitude", Double.valueOf(0));
		doubleMap.put("lastLocationFixedLongitude", Double.valueOf(0));
		doubleMap.put("myHomeLatitude", Double.valueOf(0));
		doubleMap.put("myHomeLongitude", Double.valueOf(0));
		doubleDefaults = Collections.unmodifiableMap(doubleMap);
		
		intMap = new HashMap<String, Integer>();
		intMap.put("remainingNumberOfTimesRequestPreHome", Integer.valueOf(10));
		intMap.put("createPrePlaceHomeCount", Integer.valueOf(0));
		intMap.put("gpstagUpgraded", Integer.valueOf(0));
		intMap.put("hdImageRestoredStateFlag", Integer.valueOf(-1));
		intDefaults = Collections.unmodifiableMap(intMap);
		
		longMap = new HashMap<String, Long>();
		longMap.put("remindNoticeLatestTime", Long.valueOf(0));
		longMap.put("lastLocationFixedDate", Long.valueOf(0));
		longMap.put("justBeforeLocationFixedDate", Long.valueOf(0));
		longMap.put("lastJSBVserverCheckDate", Long.valueOf(0));
		longMap.put("lastDataBoxCheckDate", Long.valueOf(0));
		longMap.put("lastCreatePrePlaceHome", Long.valueOf(0));
		longMap.put("lastPreHome", Long.valueOf(0));
		longMap.put("lastLivingAreaFixedDate", Long.valueOf(0));
		longMap.put("hdImageRestoredTime", Long.valueOf(0));
		longDefaults = Collections.unmodifiableMap(longMap);
		
		stringMap = new HashMap<String, String>();
		// The default here is null, which is why lookups test containsKey rather than checking get
		// for null.
		stringMap.put("preHomeResult", null);
		stringDefaults = Collections.unmodifiableMap(stringMap);
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (uriMatcher.match(uri)) {
		case 1: {
			Context context = getContext();
			
			// With no projection, the row uses PreferenceAccessor.COLUMNS.
			if (projection == null) {
				projection = PreferenceAccessor.COLUMNS;
			}
			
			String key = uri.getLastPathSegment();
			Object value;
			
			if (booleanDefaults.containsKey(key)) {
				// Booleans go into the cursor as the integer 1 or 0, e.g. a stored true reads back
				// as 1.
				value = GeoPreferences.getBoolean(context, key, booleanDefaults.get(key).booleanValue())? 1: 0;
			} else if (floatDefaults.containsKey(key)) {
				value = GeoPreferences.getFloat(context, key, floatDefaults.get(key));
			} else if (doubleDefaults.containsKey(key)) {
				value = GeoPreferences.getDouble(context, key, doubleDefaults.get(key));
			} else if (intDefaults.containsKey(key)) {
				value = Integer.valueOf(GeoPreferences.getInt(context, key, intDefaults.get(key).intValue()));
			}  else if (longDefaults.containsKey(key)) {
				value = GeoPreferences.getLong(context, key, longDefaults.get(key).longValue());
			}  else if (stringDefaults.containsKey(key)) {
				value = GeoPreferences.getString(context, key, stringDefaults.get(key));
			} else {
				throw new IllegalStateException("Unknown URL: " + uri);
			}
			
			// The row is built in projection order, so the cursor holds exactly one row whatever
			// the key's type.
			MatrixCursor csr= new MatrixCursor(projection, 1);
			csr.addRow(buildRow(projection, key, value));
			return csr;
		}
		default:
			throw new IllegalStateException("Unknown URL: " + uri);
		}
	}
	
	/**
	 * Fills the row column by column, e.g. columns {value, key} give {value, key}. Any column name
	 * other than key or value throws IllegalArgumentException, so a caller's projection may use
	 * only these two.
	 */
	private static Object[] buildRow(String[] columns, String key, Object value) {
		Object[] row = new Object[columns.length];
		for (int i = 0; i < row.length; i++) {
			String col = columns[i];
			if ("key".equals(col)) {
				row[i] = key;
			} else if ("value".equals(col)) {
				row[i] = value;
			} else {
				throw new IllegalArgumentException("illegal column name("+col+")");
			}
		}
		return row;
	}
	
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
			// A single-item MIME type, since each matched URI names exactly one preference.
			return "vnd.android.cursor.item/vnd.jp.co.milarix.jsbv.geo.provider.preference";
		default:
			throw new IllegalStateException("Unknown URL : " + uri);
		}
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
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Only the "value" entry of the ContentValues is read. Each branch returns 1 when the
		// GeoPreferences setter reports success and 0 otherwise, and notifies observers of the key
		// URI in both cases.
		switch (uriMatcher.match(uri)) {
		case 1: {
			Context context = getContext();
			ContentResolver cr = context.getContentResolver();
			
			String key = uri.getLastPathSegment();
			
			int updated;
			if (booleanDefaults.containsKey(key)) {
				updated = GeoPreferences.putBoolean2(context, key, values.getAsBoolean("value")) ? 1 : 0;
				cr.notifyChange(uri, null);
				
				return updated;
			} else if (floatDefaults.containsKey(key)) {
				updated = GeoPreferences.putFloat2(context, key, values.getAsFloat("value")) ? 1 : 0;
				cr.notifyChange(uri, null);
				
				return updated;
			} else if (doubleDefaults.containsKey(key)) {
				updated = GeoPreferences.putDouble(context, key, values.getAsDouble("value")) ? 1 : 0;
				cr.notifyChange(uri, null);
				
				return updated;
			}  else if (intDefaults.containsKey(key)) {
				updated = GeoPreferences.putInt2(context, key, values.getAsInteger("value")) ? 1 : 0;
				cr.notifyChange(uri, null);
				
				return updated;
			}  else if (longDefaults.containsKey(key)) {
				updated = GeoPreferences.putLong2(context, key, values.getAsLong("value")) ? 1 : 0;
				cr.notifyChange(uri, null);
				
				return updated;
				
			}  else if (stringDefaults.containsKey(key)) {
				updated = GeoPreferences.putString2(context, key, values.getAsString("value")) ? 1 : 0;
				cr.notifyChange(uri, null);
				
				return updated;
			} else {
				// Unknown keys are rejected without writing anything or notifying observers.
				throw new IllegalStateException("Unknown URL: " + uri);
			}
		}
		default:
			throw new IllegalStateException("Unknown URL: " + uri);
		}
	}
	
}
