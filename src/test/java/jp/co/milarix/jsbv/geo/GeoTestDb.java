package jp.co.milarix.jsbv.geo;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;

/**
 * The database helpers keep one instance per process; each Robolectric test has its own
 * application, so tests drop the helpers when they end.
 */
public final class GeoTestDb {
	private GeoTestDb() {
	}

	public static void reset() throws Exception {
		reset(GeoDatabaseHelper.class);
		reset(JsbvSchemaHelper.class);
	}

	private static void reset(Class<? extends SQLiteOpenHelper> type) throws Exception {
		Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
		if (helper != null) {
			helper.close();
		}
		field.set(null, null);
	}
}
