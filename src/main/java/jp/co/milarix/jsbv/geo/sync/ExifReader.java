/*
 * Reads location and capture time from a photo's EXIF; call load first, then check hasLocation and
 * hasDateTime before using the matching getters.
 */
package jp.co.milarix.jsbv.geo.sync;

import android.media.ExifInterface;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 写真のEXIFから位置と撮影日時を読む。
 */
public class ExifReader {

	private final String path;
	private boolean hasLocation;
	private double latitude;
	private double longitude;
	private Date dateTime;

	public ExifReader(String path) {
		this.path = path;
	}

	/**
	 * EXIFを読み込む。
	 * @return 読めた場合はtrue
	 * @throws IOException ファイルが読めない場合
	 */
	public boolean load() throws IOException {
		// A file that cannot be opened throws IOException here; otherwise load returns true
		// whatever tags are found.
		ExifInterface exif = new ExifInterface(path);
		float[] latLong = new float[2];
		hasLocation = exif.getLatLong(latLong);
		// When there are no GPS tags, latitude and longitude keep the values from an earlier load,
		// so hasLocation must be checked before reading them.
		if (hasLocation) {
			latitude = latLong[0];
			longitude = latLong[1];
		}
		// The original capture time is used first, with the general DateTime tag as fallback; text
		// not in yyyy:MM:dd HH:mm:ss form leaves dateTime null.
		String text = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
		if (text == null) {
			text = exif.getAttribute(ExifInterface.TAG_DATETIME);
		}
		dateTime = null;
		if (text != null) {
			try {
				// EXIFの日時は端末のローカル時刻
				dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(text);
			} catch (ParseException e) {
			}
		}
		return true;
	}

	public boolean hasLocation() {
		return hasLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean hasDateTime() {
		return dateTime != null;
	}

	public long getDateTimeMillis() {
		// Throws NullPointerException unless hasDateTime is true.
		return dateTime.getTime();
	}
}
