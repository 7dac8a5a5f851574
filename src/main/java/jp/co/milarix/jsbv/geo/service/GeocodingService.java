/*
 * Finds the device's current map tile and, in mode "4", resolves a place name for that tile and
 * records a photo_geo row. onHandleIntent first checks the location permission and the
 * positioningEnabled preference. It then takes the location from an intent extra, from a stored
 * fix less than three minutes old, or from a blocking request through requestLocation. Place names
 * come from the local tile_cache table through findCachedInfo, with an HTTP lookup as the fallback
 * whose answer is written back through saveTileInfo. Each database write joins a transaction the
 * caller already holds, or otherwise opens its own.
 */
package jp.co.milarix.jsbv.geo.service;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.geo.model.GeoResultInfo;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;
import jp.co.milarix.jsbv.helper.ServerChecker;
import jp.co.milarix.jsbv.service.NotifyingIntentService;
import jp.co.milarix.util.LocaleUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GeocodingService
extends NotifyingIntentService
{
	private static final String TAG = "GeocodingService";
	/**
	 * Set on every handled intent before use, and sent to the server as the locale query
	 * parameter.
	 */
	private String locale = "";

	public GeocodingService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// ディスパッチ
		if (intent == null)
			return;
		
        // From API 23 on, a missing fine-location grant ends handling silently. Below API 23 the
        // check is skipped entirely.
        if (Build.VERSION.SDK_INT >= 23 &&
        		// Android6以降かつ、GPSのパーミッションが付与されていない場合
                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
		
		// 言語に合わせて地名取得に使用するタイルの言語を指定
		if (Locale.JAPAN.equals(LocaleUtils.defaultLocale())) {
			this.locale = "ja-JP";
		} else {
			this.locale = "en-US";
		}
		
		// 設定オプションより地名取得動作有効か調べる
		try {
			// Any exception while reading this preference is swallowed, so handling continues as
			// if positioning were enabled.
			if (!PreferenceAccessor.getBoolean(getContentResolver(), "positioningEnabled")) {
				return;
			}
		} catch (Exception e) { }
		
		Bundle extras = intent.getExtras();
		String mode = extras.getString("jp.co.milarix.jsbv.EXTRA_GEO_MODE");
		if (mode == null) {
			Log.e(TAG, "MODE is not passed to the GeocodingService.");
			return;
		}
		// Mode "5" ends handling here with an error log.
		if (mode.equals("5")) {
			Log.e(TAG, "PICTURE_PATH is not passed to the GeocodingService.");
			return;
		}
		// ContentProviderから最終GPSフィックス日を取得
		long lastFixedDate = PreferenceAccessor.getLong(getContentResolver(), "lastLocationFixedDate");
		
		// ジオデータのタイル座標値とともに使用する日付
		// GPSフィックスした場合もそうでない場合もここへ集めておく
		Date date = new Date();
		
		double latitude;
		double longitude;
		int x;
		int y;
		// Tile coordinates are computed at this zoom level. The database calls further down
		// receive the literal 14 rather than this variable.
		int zoom = 14;
		Date tileDate = null;

		// 外部からGPSフィックス情報がパラメータとして渡された場合はそれを使う
        Location fixedLocation = extras.getParcelable("jp.co.milarix.jsbv.EXTRA_GEO_POSITIONED_LOCATION");
		if (fixedLocation != null) {
			// The passed location's own timestamp is overwritten with the stored last-fix date, so
			// tileDate reflects that stored date.
			fixedLocation.setTime(lastFixedDate);
			latitude = fixedLocation.getLatitude();
			longitude = fixedLocation.getLongitude();
			x = GeoUtils.getTileX(fixedLocation, zoom);
			y = GeoUtils.getTileY(fixedLocation, zoom);
			tileDate = new Date(fixedLocation.getTime());
		}
		// 最終GPSフィックス日から３分以内である場合
		else if (new Date().getTime() - lastFixedDate < 180000) {
			// This branch runs when the stored fix is younger than 180000 ms. A fix stored 120000
			// ms ago reuses the stored coordinates, while one stored 200000 ms ago falls through
			// to a fresh request. Tiles are computed from raw longitude and latitude because no
			// Location object exists here.
			longitude = PreferenceAccessor.getDouble(getContentResolver(), "lastLocationFixedLongitude");
			latitude = PreferenceAccessor.getDouble(getContentResolver(), "lastLocationFixedLatitude");
			x = GeoUtils.lonToTileX(longitude, zoom);
			y = GeoUtils.latToTileY(latitude, zoom);
			tileDate = new Date(lastFixedDate);
		}
		// GPSフィックスする
		else {
			Location location = null;
			// May block this thread for up to five minutes while waiting for a fix.
			location = requestLocation(getBaseContext());
			if (location == null) {
				Log.e(TAG, "Failed to positioning or Invalid Location parameter.");
				return;
			}
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            x = GeoUtils.getTileX(location, zoom);
            y = GeoUtils.getTileY(location, zoom);
            tileDate = new Date(location.getTime());
		}
		// Modes "2" and "3" do nothing after positioning.
		if (mode.equals("2")) {
			
		}
		else if (mode.equals("3")) {

		}
		// モードが地名取得のみ　または　ギャラリーからの場合
		// 地名を取得して、DBに格納する
		else if (mode.equals("4") || mode.equals("5")) {
			if (!mode.equals("5") && !mode.equals("4"))
				return;
			String photoId = "";
			// In mode "4" the photo id is a fixed key. In any other mode, an existing photo_geo
			// row for the id stops handling, so no duplicate row is inserted.
			if (mode.equals("4"))
				photoId = "GEO_LOCALE_PICTUREPATH";
			else if (countPhotoGeo(photoId) > 0)
				return;
			GeoResultInfo grInfo = null;
			if (mode.equals("4")) {
				// A null result means the tile has no cached name and the lookup failed before
				// producing an answer, so nothing is recorded.
				grInfo = this.fetchGeoInfo(x, y, tileDate, locale);
				if (grInfo == null)
					return;
				
				grInfo.setPicturePath(photoId);
			}
			// The row records zoom 14, the current time as its date, and the time captured at the
			// start of handling as its take date.
			if (!insertPhotoGeo2(photoId, x, y, 14, latitude, longitude, new Date(), date))
				return;
		}
	}
	
    /**
     * タイル座標からDBに保存済みの地名情報を検索して返す。
     */
    private GeoResultInfo findCachedInfo(int tileX, int tileY) {
        // Returns the names from the first matching row. It returns null when no row matches or
        // when the query throws.
        GeoResultInfo info = null;
        String[] projection = {
            "country",
            "prefecture",
            "city"
        };
        String selection = "tile_x = ? AND tile_y = ?";
        String[] selectionArgs = {
            String.valueOf(tileX),
            String.valueOf(tileY)
        };

        SQLiteDatabase db = GeoDatabaseHelper.getInstance(this).getReadableDatabase();

        try {
            Cursor cursor = db.query(
                "tile_cache", projection, selection, selectionArgs, null, null, null);
               
            // Only the first row is read, so any further rows for the same tile are ignored.
            if (cursor.moveToNext()) {
                info = new GeoResultInfo();
                info.setCountry(cursor.getString(0));
                info.setPrefecture(cursor.getString(1));
                info.setCity(cursor.getString(2));
            }
            cursor.close();
        } catch (Exception ex) {
            return null;
        }

        return info;
    }
	
    /**
     * タイルキャッシュ情報を保存する。
     */
    private boolean saveTileInfo(int tileX, int tileY, GeoResultInfo result, int targetZoom, Date date) {
        // Chooses insert or update by whether the lookup found a row. A failed lookup also returns
        // null and therefore leads to an insert.
        GeoResultInfo cachedInfo = findCachedInfo(tileX, tileY);

        if (cachedInfo == null) {
            return insertTileCache(tileX, tileY, result, targetZoom, date);
        } else {
            return updateTileCache(tileX, tileY, result);
        }
    }
    
    /**
     * タイルキャッシュテーブルに登録する。
     */
    private boolean insertTileCache(int tileX, int tileY, GeoResultInfo result, int targetZoom, Date date) {
        ContentValues values = new ContentValues();
        values.put("tile_x", tileX);
        values.put("tile_y", tileY);
        values.put("country", result.getCountry());
        values.put("prefecture", result.getPrefecture());
        values.put("city", result.getCity());
        values.put("zoom_level", targetZoom);
        // The cache date is stored as ISO 8601 text produced by GeoUtils.
        values.put("date", GeoUtils.formatIso8601(date));

        SQLiteDatabase db = null;
        db = GeoDatabaseHelper.getInstance(this).getWritableDatabase();
        
        // If the caller already holds a transaction, this insert joins it and leaves committing
        // and ending to the caller. Otherwise it opens its own transaction and marks it successful
        // only after the insert, so an exception rolls it back.
        boolean inTransaction = db.inTransaction();
        
        if (!inTransaction) db.beginTransaction();
        try {
        	db.insertOrThrow("tile_cache", null, values);
        	if (!inTransaction) db.setTransactionSuccessful();
        } catch (Exception ex) {
            return false;
        } finally {
        	if (!inTransaction) db.endTransaction();
        }

        return true;
    }
    
    /**
     * タイルキャッシュテーブルを更新する
     */
    private boolean updateTileCache(int tileX, int tileY, GeoResultInfo result) {
        // Only the tile coordinates and names are rewritten. zoom_level and date keep the values
        // from the original insert.
        ContentValues values = new ContentValues();
        values.put("tile_x", tileX);
        values.put("tile_y", tileY);
        values.put("country", result.getCountry());
        values.put("prefecture", result.getPrefecture());
        values.put("city", result.getCity());

        String whereClause = "tile_x = ? AND tile_y = ?";
        String[] whereArgs = {String.valueOf(tileX), String.valueOf(tileY)};

        SQLiteDatabase db = null;
        db = GeoDatabaseHelper.getInstance(this).getWritableDatabase();

        boolean inTransaction = db.inTransaction();
        
        if (!inTransaction) db.beginTransaction();
        try {
        	db.update("tile_cache", values, whereClause, whereArgs);
        	if (!inTransaction) db.setTransactionSuccessful();
        } catch (Exception ex) {
            return false;
        } finally {
        	if (!inTransaction) db.endTransaction();
        }

        // Returns true even when no row matched, because update's affected-row count is not
        // checked.
        return true;
    }

	private boolean insertPhotoGeo2(String pictirePath, int tilex, int tiley, int zoom, double latitude, double longitude, Date date, Date takedate) {
		ContentValues values = new ContentValues();
		values.put("photo_id", pictirePath);
		values.put("tile_x", tilex);
		values.put("tile_y", tiley);
		values.put("zoom_level", zoom);
		values.put("lat", latitude);
		values.put("lon", longitude);
		values.put("date", GeoUtils.formatIso8601(date));
		// The day strings are stored as integers parsed from GeoUtils.formatDateYmd output.
		values.put("yyyymmdd", Integer.parseInt(GeoUtils.formatDateYmd(date)));
		values.put("take_date", GeoUtils.formatIso8601(takedate));
		values.put("take_yyyymmdd", Integer.parseInt(GeoUtils.formatDateYmd(takedate)));
		
		try {
			SQLiteDatabase db = null;
			db = GeoDatabaseHelper.getInstance(this).getWritableDatabase();
			
			// Uses the same join-or-own transaction rule as insertTileCache.
			boolean inTransaction = db.inTransaction();
			
			if (!inTransaction) db.beginTransaction();
			long ret = -1;
			try {
				ret = db.insertOrThrow(
						"photo_geo", null, values);
				if (!inTransaction) db.setTransactionSuccessful();
			} catch (Exception ex) {
				Log.e(TAG, "Failed to insertPhotoGeo.", ex);
				return false;
			} finally {
				if (!inTransaction) db.endTransaction();
			}
			
			// A -1 result is only logged, and the method still reports success.
			if (ret == -1) {
				Log.e(TAG, "Failed to insertPhotoGeo(No Throw Exception).");
			}
			return true;
		}
		catch (Exception ex) {
			Log.e(TAG, "insertPhotoGeo() Exception: " + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns the number of photo_geo rows with this id, or -1 if reading the count throws.
	 * String.valueOf turns a null path into the text "null".
	 */
	private int countPhotoGeo(String picturePath) {
		String[] projection = { "*" };
		String selection = "photo_id = ?";
		String[] selectionArgs = { String.valueOf(picturePath) };

		SQLiteDatabase db = GeoDatabaseHelper.getInstance(this).getWritableDatabase();
		Cursor cursor = db.query("photo_geo", 
				projection, selection, selectionArgs, null, null, null);
		
		int ret = -1;
		try {
			ret = cursor.getCount();
		} catch (Exception ex) {
			return -1;
		} finally {
			cursor.close();
		}
		return ret;
	}

	/**
	 * タイル座標から地名を取得する。キャッシュに地名がなければサーバーへ問い合わせる。
	 */
	private GeoResultInfo fetchGeoInfo(int tileX, int tileY, Date date, String locale) {
        // A cached row is used only if at least one of its three names is non-empty. An all-empty
        // cached row triggers another server lookup.
        GeoResultInfo geoInfo = findCachedInfo(tileX, tileY);
    	if (geoInfo != null) {
    		if (!(TextUtils.isEmpty(geoInfo.getCountry()) && TextUtils.isEmpty(geoInfo.getPrefecture()) && TextUtils.isEmpty(geoInfo.getCity())))
    			return geoInfo;
    	}
        HttpEntity entity = null;
        
        String geoResultString = null;
        HttpClient httpClient = new DefaultHttpClient();
		try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("x", String.valueOf(tileX)));
            pairs.add(new BasicNameValuePair("y", String.valueOf(tileY)));
            pairs.add(new BasicNameValuePair("locale", locale));

            HttpGet httpGet = JsbvClient.buildGetRequest("https://www.geo-service.example/api/data/geoData", pairs);
            
            // When the server is judged unreachable, the thrown IOException is absorbed by the
            // catch below. The method then returns whatever the cache lookup produced.
            if (!ServerChecker.getInstance().isJsbvReachable(getApplicationContext()))
                throw new IOException("JsbvServerApp status is revoked.");
            
            HttpResponse response = httpClient.execute(httpGet);

			int statusCode = response.getStatusLine().getStatusCode();
			
			// A 204 reply also returns the cache result unchanged, and nothing is saved.
			if (statusCode == 204) {
				return geoInfo;
			}
			
			if (statusCode != 200)
				throw new Exception("status is " + statusCode);
			
			entity = response.getEntity();

			geoResultString = readStream(((HttpEntity) (entity)).getContent());
			JSONObject result = new JSONObject(geoResultString);

			geoInfo = new GeoResultInfo();
			geoInfo.setTileX(tileX);
			geoInfo.setTileY(tileY);

			// getString returns the text "null" for a JSON null, and that text is mapped to an
			// empty string. Country codes are uppercased, so "jp" becomes "JP".
			geoInfo.setCountry((result.getString("countryCode").equals("null") ? "" : result.getString("countryCode").toUpperCase()));
			geoInfo.setPrefecture((result.getString("admin1").equals("null") ? "" : result.getString("admin1")));
			geoInfo.setCity((result.getString("admin2").equals("null") ? "" : result.getString("admin2")));
			geoInfo.setPicturePath("");
			
			// The save result is ignored, and the freshly parsed info is returned whether or not
			// caching succeeded.
			this.saveTileInfo(tileX, tileY, geoInfo, 14, date);
        } catch (Exception e) {
        } finally {
            // The connection manager is shut down on every path, including early returns and
            // exceptions.
            httpClient.getConnectionManager().shutdown();
        }
        return geoInfo;
	}
	
    /**
     * 引数のInputStreamから文字列を読み取る。<br>
     * 読み取るデータがない場合はnullを返す。
     *
     * @param stream 読み込むストリーム。
     * @return 読み取った文字列。データがなければnull。
     * @throws IOException 読み込みエラー発生時。
     */
    private String readStream(InputStream stream) throws IOException {
        // InputStreamReader decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder buf = new StringBuilder();
        String line;
        try {
            // Lines are joined without separators, so line breaks are dropped. Two lines "{" and
            // "}" become "{}".
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
        } finally {
            reader.close();
        }
        if (buf.length() == 0) return null;
        return buf.toString();
    }

	/**
	 * Blocks the caller until the provider reports a location, the provider is disabled, or five
	 * minutes pass. It then returns the provider's last known location whatever the wait's
	 * outcome, or null if no provider is enabled or none is known.
	 */
	public static Location requestLocation(Context context) {
        final LocationManager locationManager = (LocationManager)context.getSystemService(
                Context.LOCATION_SERVICE);

        final String provider = getAvailableProvider(locationManager);

        Location fixedLocation = null;
        if (provider != null) {

        	// The semaphore starts with zero permits, so tryAcquire waits until a listener
        	// callback releases one.
        	final Semaphore semaphore = new Semaphore(0);
        	
            // The anonymous listener can only capture effectively final variables, so the outcome
            // lives in a mutable field of a final object.
            final class LocationWaiter {
                public Boolean succeeded = false;
            }
            final LocationWaiter waiter = new LocationWaiter();

            LocationListener listener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    // The reported location itself is not kept. The result is read back afterwards
                    // through getLastKnownLocation.
                    waiter.succeeded = true;
                    semaphore.release();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    waiter.succeeded = false;
                    semaphore.release();
                }
            };
			// Zero minimum time and distance accept the first update. Callbacks run on the main
			// looper, so this thread must not be the main thread or the wait could never be
			// released.
			locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            try {
            	// 5 * 60 * 1000 = 300000 ms, which is five minutes.
            	if (!semaphore.tryAcquire(5 * 60 * 1000, TimeUnit.MILLISECONDS)) {
            		Log.e(TAG, "positioning timeout.");
            	}
            	else if (!waiter.succeeded) {
            		Log.e(TAG, "positioning failed.");
            	}
            } catch (InterruptedException e) {
            	Log.e(TAG, "positioning interrupted.");
            } finally {
            	// The listener is removed on every path, including timeout and interruption.
            	locationManager.removeUpdates(listener);
            }

        	// This is read even after a timeout or failure, so an earlier stored fix can still be
        	// returned.
        	fixedLocation = locationManager.getLastKnownLocation(provider);
            if (fixedLocation == null) {
            	Log.e(TAG, "Failed to positioning.");
            }
        }
        return fixedLocation;
    }

    private static String getAvailableProvider(LocationManager locationManager) {
        String provider = null;
        // The network provider is preferred over GPS when both are enabled. With neither enabled
        // the result is null, and requestLocation returns null.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            Log.e(TAG, "Do not have a valid positioning provider.");
        }

        return provider;
    }
    
    
}
