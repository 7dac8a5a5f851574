package jp.co.milarix.jsbv.geo;

import android.database.sqlite.SQLiteOpenHelper;

import com.priravel.browser.SyncRefresher;
import com.priravel.browser.widget.LoadingDialog;

import java.lang.reflect.Field;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.helper.ServerChecker;

import org.robolectric.util.ReflectionHelpers;

/**
 * The database helpers keep one instance per process; each Robolectric test has its own
 * application, so tests drop the helpers, the cached account and server checks, the sync holder
 * (its receiver is registered on an old application) and the shared loading dialog.
 */
public final class GeoTestDb {
	private GeoTestDb() {
	}

	public static void reset() throws Exception {
		reset(GeoDatabaseHelper.class);
		reset(JsbvSchemaHelper.class);
		ReflectionHelpers.setStaticField(JsbvClient.class, "cachedAccount", null);
		for (String f : new String[] {"jsbvResult", "jsbvTaskResult", "jsusResult"}) {
			ReflectionHelpers.setField(ServerChecker.getInstance(), f, null);
		}
		ReflectionHelpers.setStaticField(SyncRefresher.class, "instance", null);
		LoadingDialog.dialog = null;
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
