/*
 * Static helpers for the location code: date strings in the device time zone, conversions between
 * coordinates and Web Mercator map tiles, great-circle distance, and extraction of the prefecture
 * from an address.
 */
package jp.co.milarix.jsbv.geo.sync;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 位置情報関連の日付書式とタイル座標計算。
 */
public final class GeoUtils {

	/**
	 * The lazy 2–3 character group takes the shortest run before 県, so "神奈川県横浜市" yields "神奈川県";
	 * the four names that do not end in 県 are listed explicitly.
	 */
	private static final Pattern PREFECTURE = Pattern.compile("^(北海道|東京都|京都府|大阪府|\\S{2,3}?県)");

	private GeoUtils() {
	}

	/** yyyyMMdd */
	public static String formatDateYmd(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
		// uses the default time zone, so the same instant can fall on different days on devices in
		// different zones.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
	}

	/** HHmmss */
	public static String formatTime(Date date) {
		return new SimpleDateFormat("HHmmss", Locale.US).format(date);
	}

	/** ISO-8601 (例: 2016-04-01T09:30:05.000+0900) */
	public static String formatIso8601(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(date);
	}

	/**
	 * formatIso8601 の書式を読む。読めない場合は null。
	 */
	public static Date parseIso8601(String text) {
		if (text == null) return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	public static int getTileX(Location location, int zoom) {
		return lonToTileX(location.getLongitude(), zoom);
	}

	public static int getTileY(Location location, int zoom) {
		return latToTileY(location.getLatitude(), zoom);
	}

	public static int lonToTileX(double longitude, int zoom) {
		// Longitude is scaled to 0..1 across 2^zoom columns; at zoom 1, longitude 0 gives
		// floor(0.5 × 2) = 1.
		return (int) Math.floor((longitude + 180) / 360 * (1 << zoom));
	}

	public static int latToTileY(double latitude, int zoom) {
		double rad = Math.toRadians(latitude);
		// Mercator y is scaled so the north edge is 0; latitude 0 at zoom 4 gives floor(0.5 × 16)
		// = 8.
		return (int) Math.floor((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * (1 << zoom));
	}

	/** タイル左端の経度 */
	public static double tileXToLongitude(int tileX, int zoom) {
		return tileX / (double) (1 << zoom) * 360.0 - 180.0;
	}

	/** タイル上端の緯度 */
	public static double tileYToLatitude(int tileY, int zoom) {
		double n = Math.PI - 2.0 * Math.PI * tileY / (1 << zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/**
	 * 2点間の距離 (大円距離)。unit は 'K' キロメートル、'N' 海里、それ以外はマイル。
	 */
	public static double calculateDistance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine formula on a sphere of radius 6371 km; dividing by 1.852 gives nautical miles
		// and by 1.609344 gives miles.
		double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		if (unit == 'K') return km;
		if (unit == 'N') return km / 1.852;
		return km / 1.609344;
	}

	/**
	 * 住所の先頭にある都道府県名だけを返す。都道府県で始まらない場合はそのまま返す。
	 */
	public static String stripPrefecture(String address) {
		if (address == null) return null;
		Matcher m = PREFECTURE.matcher(address.trim());
		// An address with no prefecture prefix comes back trimmed but otherwise unchanged.
		return m.find() ? m.group(1) : address.trim();
	}
}
