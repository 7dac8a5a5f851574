/*
 * Holds the short list of fixed living-area tiles. clearTiles empties the list and addFixedTile
 * inserts one tile_x/tile_y pair, both through the TravelRelationProvider fixed-table URI.
 * queryFixedTiles reads the living_area_fixed table directly through GeoDatabaseHelper.
 * LivingAreaUpdater rebuilds the list by clearing it and then adding tiles, and
 * TravelDistanceCalculator reads it back for a reference point.
 */
package jp.co.milarix.jsbv.geo.travel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.geo.model.LivingAreaFixedInfo;
import jp.co.milarix.jsbv.geo.provider.TravelRelationProvider;

public class LivingAreaFixedStore implements LivingAreaFixedColumns {

	private static final String TAG = "f"; 
	
	private Context context;
	public LivingAreaFixedStore(Context context) {
		this.context = context;
	}

	public void clearTiles() {
		context.getContentResolver().delete(TravelRelationProvider.LivingAreaFixedTable.VIEW_URI, null, null);
	}

	public boolean addFixedTile(int tileX, int tileY) {
		ContentValues values = new ContentValues();
		values.put("tile_x", tileX);
		values.put("tile_y", tileY);
		// Success means the provider returned a row URI; a null URI counts as a failed insert.
		return context.getContentResolver().insert(TravelRelationProvider.LivingAreaFixedTable.VIEW_URI, values) != null;
	}

	public ArrayList<LivingAreaFixedInfo> queryFixedTiles() {
		ArrayList<LivingAreaFixedInfo> livingAreas = new ArrayList<LivingAreaFixedInfo>();

		StringBuilder in = new StringBuilder();
		in.append("select * from ");
		in.append("living_area_fixed ");
		in.append("order by ");
		// Ordering by _id returns tiles in the order they were added, so element 0 is the first
		// tile LivingAreaUpdater added, its most frequent one.
		in.append("_id");
		
		SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(in.toString(), null);
			while(cursor.moveToNext()) {
				LivingAreaFixedInfo info = new LivingAreaFixedInfo();
				
				info.setTileX(cursor.getInt(cursor.getColumnIndex("tile_x")));
				info.setTileY(cursor.getInt(cursor.getColumnIndex("tile_y")));
				
				livingAreas.add(info);
			}
		} catch (Exception e) {
			// A failure gives null, not a partial list; an empty table gives an empty list.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return livingAreas;
	}
}
