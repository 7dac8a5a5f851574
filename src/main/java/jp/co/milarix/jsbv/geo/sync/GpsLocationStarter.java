/*
 * Registers one shared location listener when the user has enabled positioning. Each fix it
 * delivers becomes a gps_tag row, updated last-fix preferences and a geocoding request. start
 * checks the preference flags and the fine-location permission, picks a provider, and registers
 * the static listener on the main looper; each callback builds a fresh instance to call record.
 * The first fix on a new local day also starts the daily living-area, home and travel services.
 */
package jp.co.milarix.jsbv.geo.sync;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

import jp.co.milarix.jsbv.geo.provider.GeoDBProvider;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.service.GeocodingService;
import jp.co.milarix.jsbv.geo.service.HomePresumptionService;
import jp.co.milarix.jsbv.geo.service.JSBVAccountService;
import jp.co.milarix.jsbv.geo.service.LivingAreaRelationService;
import jp.co.milarix.jsbv.geo.service.TravelRelationService;
import jp.co.milarix.jsbv.geo.travel.LivingAreaUpdater;

/**
 * GPS連携を開始する。測位結果を gps_tag に記録し、最終測位の設定値を保存して、位置情報サービスを起動する。
 */
public class GpsLocationStarter {

	private static final String TAG = "GpsLocationStarter";

	/** 測位間隔 (15分) */
	private static final long LOCATION_INTERVAL = 15 * 60 * 1000;

	/** 同じリスナーで登録し直すことで、起動が重なっても登録は1つになる */
	private static LocationListener listener;

	private final Context context;

	public GpsLocationStarter(Context context) {
		// Keeps only the application context, since the listener built from it outlives the
		// caller.
		this.context = context.getApplicationContext();
	}

	public void start() {
		// Any runtime failure while reading the preferences is treated as positioning being off.
		try {
			// 利用規約に同意済みならアカウント情報を同期する (実行間隔はサービス側で確認する)
			if (PreferenceAccessor.getBoolean(context.getContentResolver(), "eulaEnabled")) {
				ContextCompat.startForegroundService(context, new Intent(context, JSBVAccountService.class));
			}
			if (!PreferenceAccessor.getBoolean(context.getContentResolver(), "positioningEnabled")) {
				return;
			}
		} catch (RuntimeException e) {
			return;
		}
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = null;
		// Network positioning is chosen over GPS; when neither is enabled, nothing is registered.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		}
		if (provider == null) {
			Log.e(TAG, "Do not have a valid positioning provider.");
			return;
		}
		// Sets a minimum time of 15 minutes and a minimum distance of 0, so any movement
		// qualifies; callbacks run on the main looper.
		locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, getListener(context), Looper.getMainLooper());
	}

	private static synchronized LocationListener getListener(final Context appContext) {
		// Built once per process from the first caller's context; later calls return the same
		// object whatever context they pass.
		if (listener == null) {
			listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					new GpsLocationStarter(appContext).record(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
		}
		return listener;
	}

	/**
	 * 測位結果を記録する。日が変わって最初の測位では日ごとの処理も起動する。
	 */
	private void record(Location location) {
		ContentResolver cr = context.getContentResolver();
		Date date = new Date(location.getTime());
		// Read before it is overwritten below, so it still holds the previous fix's time for the
		// day comparison at the end.
		long lastFixedDate = PreferenceAccessor.getLong(cr, "lastLocationFixedDate");

		ContentValues values = new ContentValues();
		values.put("lat", location.getLatitude());
		values.put("lon", location.getLongitude());
		values.put("yyyymmdd", Integer.parseInt(GeoUtils.formatDateYmd(date)));
		values.put("time_zone_id", TimeZone.getDefault().getID());
		// Stored as an integer, so a fix at 09:05:07 gives hhmmss 90507, with the leading zero
		// dropped.
		values.put("hhmmss", Integer.parseInt(GeoUtils.formatTime(date)));
		values.put("skip_flg", 0);
		values.put("send_location", 0);
		values.put("accuracy", (double) location.getAccuracy());
		values.put("provider", location.getProvider());
		values.put("date", GeoUtils.formatIso8601(date));
		values.put("insert_date", GeoUtils.formatIso8601(new Date()));
		// 生活圏タイルに登録できたタグは登録済みとする
		if (new LivingAreaUpdater(context).insertTile(location.getLatitude(), location.getLongitude(), date)) {
			values.put("living_area_flag", 1);
		}
		cr.insert(GeoDBProvider.GpsTagStore.viewUri, values);

		// The previous fix time moves to justBeforeLocationFixedDate before the new time and
		// coordinates replace the last-fix values.
		PreferenceAccessor.setLong(cr, "justBeforeLocationFixedDate", lastFixedDate);
		PreferenceAccessor.setLong(cr, "lastLocationFixedDate", location.getTime());
		PreferenceAccessor.setDouble(cr, "lastLocationFixedLatitude", location.getLatitude());
		PreferenceAccessor.setDouble(cr, "lastLocationFixedLongitude", location.getLongitude());

		// 地名取得
		Intent geocoding = new Intent(context, GeocodingService.class);
		geocoding.putExtra("jp.co.milarix.jsbv.EXTRA_GEO_MODE", "4");
		geocoding.putExtra("jp.co.milarix.jsbv.EXTRA_GEO_POSITIONED_LOCATION", location);
		ContextCompat.startForegroundService(context, geocoding);

		// Daily work runs only on the first fix of a new local day, or when no earlier fix time is
		// stored (0); a second fix on the same yyyyMMdd stops here.
		if (lastFixedDate != 0 && GeoUtils.formatDateYmd(new Date(lastFixedDate)).equals(GeoUtils.formatDateYmd(date))) {
			return;
		}
		// 生活圏の判定
		Intent livingArea = new Intent(context, LivingAreaRelationService.class);
		livingArea.putExtra("jp.co.milarix.jsbv.EXTRA_GEO_MODE", "2");
		ContextCompat.startForegroundService(context, livingArea);
		// 自宅推定
		ContextCompat.startForegroundService(context, new Intent(context, HomePresumptionService.class));
		// 前日までの移動距離集計と外出判定
		Intent travel = new Intent(context, TravelRelationService.class);
		travel.setAction(TravelRelationService.actionDistanceDaily);
		ContextCompat.startForegroundService(context, travel);
	}
}
