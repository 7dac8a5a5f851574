/*
 * Places GPS tags into living-area tiles and keeps the fixed living-area list current, only when
 * the default locale language is ja. updateGpsTagAreas reads gps_tag rows whose living_area_flag
 * is null, writes one zoom-14 tile row per tag to living_area, and sets the tag's flag to 1. When
 * no home is registered, fixLivingAreas then runs at most once per 30 days: it replaces the fixed
 * tiles with the four tiles seen most often in the last 30 days. A persisted counter in
 * hasUnassignedGpsTags limits how many times the tag scan can run.
 */
package jp.co.milarix.jsbv.geo.travel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.geo.model.GpsTagInfo;
import jp.co.milarix.jsbv.geo.model.LivingAreaInfo;
import jp.co.milarix.jsbv.geo.provider.GeoDBProvider;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.provider.TravelRelationProvider;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;
import jp.co.milarix.util.LocaleUtils;

public class LivingAreaUpdater implements LivingAreaColumns {

	private static final String TAG = "e"; 
	
	private Context context;
	
	public LivingAreaUpdater(Context context) {
		this.context = context;
	}
	
	/**
	 * Runs only the 30-day rebuild and leaves gps_tag rows alone. It stops if the language is not
	 * ja, if the home flag is on, or if reading that preference throws.
	 */
	public void checkLivingAreaFixed() {
		Locale defaultLocale = LocaleUtils.defaultLocale();
		if(!defaultLocale.getLanguage().equals("ja")) {
			// 日本以外では生活圏判定はおこなわない.
			return;
		}
		
		boolean myHomeEnabled = false;
		try {
			myHomeEnabled = PreferenceAccessor.getBoolean(context.getContentResolver(), "myHomeEnabled");
		} catch (Exception e) {
			return;
		}
		if(myHomeEnabled) return;
		
		fixLivingAreas();
	}
	
	public void updateGpsTagAreas() {
		Locale defaultLocale = LocaleUtils.defaultLocale();
		if(!defaultLocale.getLanguage().equals("ja")) {
			// 日本以外では生活圏判定はおこなわない.
			return;
		}
		
		// This call also bumps the persisted scan counter, so it runs even when no tags turn out
		// to be waiting.
		if(!hasUnassignedGpsTags()) return;
		
		ArrayList<GpsTagInfo> gpsTags = queryUnassignedGpsTags();
		if(gpsTags == null || gpsTags.size() == 0) return;
			
		Date startDate = null;
		
		for(GpsTagInfo gpsTag : gpsTags) {
			Date date = GeoUtils.parseIso8601(gpsTag.getDate());
			if(startDate == null) {
				startDate = new Date();
				startDate.setTime(date.getTime());
			}
			// A tag whose tile insert fails keeps its null flag and is read again on a later pass.
			if (!insertTile(gpsTag.getLatitude(), gpsTag.getLongitude(), date)) {
				continue;
			}
			
			ContentValues values = new ContentValues();
			// Flag 1 means the tag is placed in a tile. TravelDistanceCalculator reads only flag-1
			// tags and sets each processed day's tags to 2.
			values.put("living_area_flag", 1);
			String clause = "_id = ? ";
			String[] params = new String[] { String.valueOf(gpsTag.getId()) };
			context.getContentResolver().update(GeoDBProvider.GpsTagStore.viewUri, values, clause, params);
		}

		// Fixed tiles are rebuilt only without a registered home, because TravelDistanceCalculator
		// takes the home coordinates directly when the flag is on.
		boolean myHomeEnabled = false;
		try {
			myHomeEnabled = PreferenceAccessor.getBoolean(context.getContentResolver(), "myHomeEnabled");
		} catch (Exception e) {
			return;
		}
		if(myHomeEnabled) return;
		
		fixLivingAreas();
	}

	/**
	 * Rebuilds the fixed tiles once more than 30 days have passed since the last recorded rebuild;
	 * any preference failure aborts without changes.
	 */
	private void fixLivingAreas() {
		long lastFixedDate = 0;
		try {
			lastFixedDate = PreferenceAccessor.getLong(context.getContentResolver(), "lastLivingAreaFixedDate");
			// A stored 0 means no rebuild has been recorded yet, so the oldest gps_tag date
			// becomes the start of the 30-day wait.
			if (lastFixedDate == 0) {
				lastFixedDate = getLastGpsDate();
			}
		} catch (Exception e) {
			return;
		}
		
		long now = new Date().getTime();
		// 86400000 ms is one day, so this needs more than 30 days: a last rebuild 31 days ago
		// triggers it, one 29 days ago does not.
		if (now - lastFixedDate > 86400000L * 30) {
			LivingAreaFixedStore livingAreaStore = new LivingAreaFixedStore(context);
			
			// Clearing first leaves only this run's top tiles in the fixed table.
			livingAreaStore.clearTiles();
			ArrayList<LivingAreaInfo> topAreas = queryTopLivingAreas(now - 86400000L * 30);
			int length = topAreas != null ? topAreas.size() : 0;
			for (LivingAreaInfo area : topAreas) {
				livingAreaStore.addFixedTile(area.getTileX(), area.getTileY());
			}
			
			try {
				// Storing now restarts the 30-day wait. If the write throws, the old date stays
				// and the next call rebuilds again.
				PreferenceAccessor.setLong(context.getContentResolver(), "lastLivingAreaFixedDate", now);
			} catch (Exception e) {
				return;
			}
		}
	}
	
	/**
	 * Converts a position to zoom-14 tile coordinates and records it with the visit time; true
	 * means the provider accepted the row. Outside ja it returns true without inserting, so a
	 * caller treats the tag as handled.
	 */
	public boolean insertTile(double latitude, double longitude, Date date) {
		Locale defaultLocale = LocaleUtils.defaultLocale();
		if(!defaultLocale.getLanguage().equals("ja")) {
			// 日本以外では生活圏判定はおこなわない.
			return true;
		}

		// タイルXY座標値算出
		int tileX = GeoUtils.lonToTileX(longitude, 14);
		int tileY = GeoUtils.latToTileY(latitude, 14);
		
		// 生活圏エリアにタイル座標レコードを追加
		ContentValues values = new ContentValues();
		values.put("tile_x", tileX);
		values.put("tile_y", tileY);
		// The zoom level is stored so that the zoom_level = 14 filter in queryTopLivingAreas
		// matches these rows.
		values.put("zoom_level", 14);
		values.put("date", GeoUtils.formatIso8601(date));
		// yyyymmdd is stored as an eight-digit integer, so numeric order matches calendar order in
		// the >= filter.
		values.put("yyyymmdd", Integer
				.parseInt(GeoUtils.formatDateYmd(date)));
		return context.getContentResolver().insert(TravelRelationProvider.LivingAreaTable.VIEW_URI, values) != null;
	}

	/**
	 * Groups tile rows from the cut-off day onward and counts them per tile. It keeps the four
	 * most frequent, with max(date) as each tile's latest visit; on failure it returns null.
	 */
	private ArrayList<LivingAreaInfo> queryTopLivingAreas(long fromDate) {
		ArrayList<LivingAreaInfo> livingAreas = new ArrayList<LivingAreaInfo>();

		StringBuilder in = new StringBuilder();
		in.append("select ");
		in.append("_id, ");
		in.append("tile_x, ");
		in.append("tile_y, ");
		in.append("max(date) AS date ");
		in.append("from ");
		in.append("living_area ");
		in.append("where ");
		// The cut-off day is inclusive, and the formatted value is spliced into the SQL as a bare
		// number.
		in.append("yyyymmdd >= " + GeoUtils.formatDateYmd(new Date(fromDate)) + " and ");
		in.append("zoom_level = 14 ");
		in.append("group by ");
		in.append("tile_x, ");
		in.append("tile_y ");
		in.append("order by ");
		in.append("    count(*) DESC LIMIT 4 ");
		
		SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(in.toString(), null);
			while(cursor.moveToNext()) {
				LivingAreaInfo info = new LivingAreaInfo();
				
				info.setTileX(cursor.getInt(cursor.getColumnIndex("tile_x")));
				info.setTileY(cursor.getInt(cursor.getColumnIndex("tile_y")));
				info.setDate(cursor.getString(cursor.getColumnIndex("date")));
				
				livingAreas.add(info);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return livingAreas;
	}
	
	/**
	 * "date LIMIT 1" sorts ascending, so this returns the earliest tag date as epoch milliseconds;
	 * a null cursor gives 0.
	 */
	private long getLastGpsDate() {
		Cursor cursor = context.getContentResolver().query(GeoDBProvider.GpsTagStore.viewUri, null, null, null, "date LIMIT 1");
		if(cursor == null) return 0;
		
		String date;
		try {
			cursor.moveToNext();
			date = cursor.getString(cursor.getColumnIndex("date"));
		} finally {
			cursor.close();
		}
		return GeoUtils.parseIso8601(date).getTime();
	}
	
	/**
	 * Returns tags with a null flag, oldest first, or null on any failure. updateGpsTagAreas uses
	 * only id, latitude, longitude and date; the other setters get the columns mapped below.
	 */
	private ArrayList<GpsTagInfo> queryUnassignedGpsTags() {
		ArrayList<GpsTagInfo> gpsTags = new ArrayList<GpsTagInfo>();
		
		StringBuilder in = new StringBuilder();
		in.append("select ");
		in.append("* ");
		in.append("from ");
		in.append("gps_tag ");
		in.append("where ");
		in.append("living_area_flag is null ");
		in.append("order by ");
		in.append("date");
		
		SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(in.toString(), null);
			while(cursor.moveToNext()) {
				GpsTagInfo info = new GpsTagInfo();
				
				info.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				info.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
				info.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
				info.setAltitude(cursor.getDouble(cursor.getColumnIndex("accuracy")));
				info.setAccuracy(cursor.getInt(cursor.getColumnIndex("skip_flg")));
				info.setDate(cursor.getString(cursor.getColumnIndex("date")));
				info.setStatus(cursor.getInt(cursor.getColumnIndex("yyyymmdd")));
				info.setPhotoCount(cursor.getInt(cursor.getColumnIndex("hhmmss")));
				if(!cursor.isNull(cursor.getColumnIndex("living_area_flag"))) {
					info.setRotation(cursor.getInt(cursor.getColumnIndex("living_area_flag")));
				}
				info.setFileName(cursor.getString(cursor.getColumnIndex("insert_date")));
				
				gpsTags.add(info);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return gpsTags;
	}
	
	/**
	 * Each call that gets past the check raises the persisted counter by one. Starting from 0, the
	 * check passes 11 times (stored values 0 to 10) and then always returns false. Any preference
	 * error also returns false.
	 */
	public boolean hasUnassignedGpsTags() {
		try {
			int gpstagUpgraded = PreferenceAccessor.getInt(context.getContentResolver(), "gpstagUpgraded");
			if(gpstagUpgraded > 10) return false; // 連続で10回以上アップグレードしたらやめる.
			
			PreferenceAccessor.setInt(context.getContentResolver(), "gpstagUpgraded", gpstagUpgraded + 1); // アップグレード回数を1あげる.
		} catch (Exception e) {
			return false;
		}
		
		return countUnassignedGpsTags() > 0;
	}
	
	/**
	 * Any query error returns 0, which the caller reads as nothing to do.
	 */
	private int countUnassignedGpsTags() {
		StringBuilder in = new StringBuilder();
		in.append("select ");
		in.append("count(*) ");
		in.append("from ");
		in.append("gps_tag ");
		in.append("where ");
		in.append("living_area_flag is null");
		
		SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(in.toString(), null);
			cursor.moveToNext();
			int count = cursor.getInt(0);
			return count;
		} catch(Exception e) {
			return 0;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
}
