package jp.co.milarix.jsbv.geo;

import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.FileProvider;

import com.priravel.browser.SyncRefresher;
import com.priravel.browser.data.Path;
import com.priravel.browser.widget.LoadingDialog;

import java.lang.reflect.Field;
import java.util.Map;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.geo.sync.GpsLocationStarter;
import jp.co.milarix.jsbv.helper.ServerChecker;

import org.robolectric.util.ReflectionHelpers;

/**
 * The database helpers keep one instance per process; each Robolectric test has its own
 * application, so tests drop the helpers, the cached account and server checks, the sync holder
 * (its receiver is registered on an old application), the shared loading dialog, and the location
 * listener, file provider roots and album sets bound to paths, which hold an old application or
 * its folders.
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
		ReflectionHelpers.setStaticField(GpsLocationStarter.class, "listener", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		synchronized (Path.class) {
			forget(ReflectionHelpers.<Path>getStaticField(Path.class, "root"));
		}
	}

	private static void forget(Path path) {
		path.setObject(null);
		Map<String, Path> children = ReflectionHelpers.getField(path, "children");
		if (children != null) {
			for (Path child : children.values()) {
				forget(child);
			}
		}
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
