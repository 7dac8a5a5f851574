/*
 * Reads and writes typed values in a named SharedPreferences file that belongs to a fixed package,
 * reached through that package's context. Every getter and setter goes through getPreferences,
 * which delegates to openPreferences. When the package cannot be resolved, getters fall back to
 * the caller's default, and setters print the stack trace and return false. Doubles have no native
 * preference type, so putDouble stores them as a decimal string and getDouble parses that string
 * back.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

class GeoPreferences {
	
	private static String packageName = "com.priravel.browser";
	/**
	 * The file name is the package name with ".geo" appended, built once when the class loads.
	 */
	private static String preferencesName = packageName + ".geo";
	
	public static String getString(Context context, String key, String defaultValue) {
		try {
			return getPreferences(context).getString(key, defaultValue);
		} catch (NameNotFoundException e) {
		}
		return defaultValue;
	}
	
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		try {
			return getPreferences(context).getBoolean(key, defaultValue);
		} catch (NameNotFoundException e) {
		}
		return defaultValue;
	}
	
	public static float getFloat(Context context, String key, float defaultValue) {
		try {
			return getPreferences(context).getFloat(key, defaultValue);
		} catch (NameNotFoundException e) {
		}
		return defaultValue;
	}
	
	public static double getDouble(Context context, String key, double defaultValue) {
		try {
			// The default is turned into a string so that a missing key parses back to exactly
			// defaultValue. For example, a default of 0.5 becomes "0.5" and then 0.5 again.
			return Double.parseDouble(getPreferences(context).getString(key, String.valueOf(defaultValue)));
		} catch (NameNotFoundException e) {
		}
		return defaultValue;
	}
	
	public static int getInt(Context context, String key, int defaultValue) {
		try {
			return getPreferences(context).getInt(key, defaultValue);
		} catch (NameNotFoundException e) {
		}
		return defaultValue;
	}
	
	public static long getLong(Context context, String key, long defaultValue) {
		try {
			return getPreferences(context).getLong(key, defaultValue);
		} catch (NameNotFoundException e) {
		}
		return defaultValue;
	}
	
	public static boolean putString2(Context context, String key, String value) {
		try {
			// commit writes synchronously and reports whether the write succeeded, and that
			// boolean is the method's result; the other setters follow the same pattern.
			return getPreferences(context).edit().putString(key, value).commit();
		} catch (NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}
	}
	
	public static boolean putBoolean2(Context context, String key, boolean value) {
		try {
			return getPreferences(context).edit().putBoolean(key, value).commit();
		} catch (NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}
	}
	
	public static boolean putFloat2(Context context, String key, float value) {
		try {
			return getPreferences(context).edit().putFloat(key, value).commit();
		} catch (NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}
	}

	public static boolean putDouble(Context context, String key, double value) {
		try {
			// The value is written as a string so getDouble can read it back. Double.toString
			// keeps enough digits for the value to round-trip exactly.
			return getPreferences(context).edit().putString(key, Double.valueOf(value).toString()).commit();
		} catch (NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}
	}
	
	public static boolean putInt2(Context context, String key, int value) {
		try {
			return getPreferences(context).edit().putInt(key, value).commit();
		} catch (NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}
	}

	public static boolean putLong2(Context context, String key, long value) {
		try {
			return getPreferences(context).edit().putLong(key, value).commit();
		} catch (NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}
	}
	
	public static SharedPreferences getPreferences(Context context) throws NameNotFoundException {
		// The fixed package and file names are used here, so every getter and setter reaches the
		// same file.
		return openPreferences(context, packageName, preferencesName);
	}
	
	// Opens the shared preferences of another installed package through its package context.
	public static SharedPreferences openPreferences(Context context, String packageName, String prefsName) throws NameNotFoundException {
		Context c = context;
		// One wrapper level is unwrapped so the package context is created from the underlying
		// base context.
		if (c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		// createPackageContext throws NameNotFoundException when the named package is not
		// installed. The getters and setters above catch that exception.
		return c.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY)
				.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
}
