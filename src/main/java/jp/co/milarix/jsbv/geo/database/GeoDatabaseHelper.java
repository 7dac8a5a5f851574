/*
 * Defines the schema of the location database and hands out one shared open helper for it.
 * getInstance builds the helper lazily under the class lock. onCreate creates the seven tables and
 * two indexes the first time the database file is created.
 */
package jp.co.milarix.jsbv.geo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 位置情報関連のテーブルを持つ "geo.db" を開く。
 * gps_tag の列順は HomePresumptionService と GeoAccessProvider が位置で読むため変えないこと。
 */
public class GeoDatabaseHelper extends SQLiteOpenHelper {
	/** DB Version */
	private static final int DB_VERSION = 1;
	/** instance */
	private static GeoDatabaseHelper instance;

	private GeoDatabaseHelper(Context context) {
		// SQLiteOpenHelper compares DB_VERSION with the version stored on disk to decide whether
		// onCreate or onUpgrade runs; the null factory selects the default cursors.
		super(context, "geo.db", null, DB_VERSION);
	}

	public static synchronized GeoDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, because the helper stays in a static field for the
			// life of the process and holding an activity would keep that activity alive.
			instance = new GeoDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// GPSタグ
		db.execSQL("CREATE TABLE gps_tag ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "lat REAL, "
				+ "lon REAL, "
				+ "yyyymmdd INTEGER, "
				+ "time_zone_id TEXT, "
				+ "hhmmss INTEGER, "
				+ "skip_flg INTEGER NOT NULL DEFAULT 0, "
				+ "send_location INTEGER NOT NULL DEFAULT 0, "
				+ "accuracy REAL, "
				+ "provider TEXT, "
				+ "date TEXT, "
				+ "living_area_flag INTEGER, "
				+ "insert_date TEXT)");
		// Composite index for lookups by day, then by time of day, matching the integer yyyymmdd
		// and hhmmss values written for each fix.
		db.execSQL("CREATE INDEX gps_tag_yyyymmdd ON gps_tag (yyyymmdd, hhmmss)");
		// 写真の位置
		db.execSQL("CREATE TABLE photo_geo ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "photo_id TEXT, "
				+ "tile_x INTEGER, "
				+ "tile_y INTEGER, "
				+ "zoom_level INTEGER, "
				+ "lat REAL, "
				+ "lon REAL, "
				+ "date TEXT, "
				+ "yyyymmdd INTEGER, "
				+ "take_date TEXT, "
				+ "take_yyyymmdd INTEGER)");
		// タイルごとの地名
		db.execSQL("CREATE TABLE tile_cache ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tile_x INTEGER, "
				+ "tile_y INTEGER, "
				+ "country TEXT, "
				+ "prefecture TEXT, "
				+ "city TEXT, "
				+ "zoom_level INTEGER, "
				+ "date TEXT)");
		// Finds the cached place names of a tile by its x/y pair; zoom_level is not part of the
		// index.
		db.execSQL("CREATE INDEX tile_cache_tile ON tile_cache (tile_x, tile_y)");
		// 生活圏
		db.execSQL("CREATE TABLE living_area ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tile_x INTEGER, "
				+ "tile_y INTEGER, "
				+ "zoom_level INTEGER, "
				+ "date TEXT, "
				+ "yyyymmdd INTEGER)");
		// Unlike living_area, this table holds only tile coordinates, with no zoom level or date.
		db.execSQL("CREATE TABLE living_area_fixed ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tile_x INTEGER, "
				+ "tile_y INTEGER)");
		// 日ごとの移動距離
		db.execSQL("CREATE TABLE moving_distance ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "yyyymmdd INTEGER, "
				+ "day_distance REAL, "
				+ "farthest_distance REAL, "
				+ "country TEXT, "
				+ "prefecture TEXT, "
				+ "travel_check INTEGER NOT NULL DEFAULT 0)");
		// 外出判定
		db.execSQL("CREATE TABLE travel_judgment ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "start_date INTEGER, "
				+ "end_date INTEGER, "
				+ "term_date INTEGER, "
				+ "event_name TEXT, "
				+ "notification_target INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
