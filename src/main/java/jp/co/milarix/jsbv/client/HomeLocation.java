/*
 * Immutable holder of a server-side id and a latitude/longitude pair; the getters unbox the stored
 * values, and getTimestamp returns the id.
 */
package jp.co.milarix.jsbv.client;

/**
 * 自宅の位置。サーバー上のIDを持つ。
 */
public class HomeLocation {
	private final Long id;
	private final Double lat;
	private final Double lon;

	public HomeLocation(Long id, Double lat, Double lon) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lon;
	}

	public long getTimestamp() {
		return id;
	}
}
