/*
 * An immutable latitude and longitude pair with an optional accuracy, which is set only by the
 * public constructor that takes one.
 */
package jp.co.quatefen.dprofiler.cell;

import android.support.annotation.NonNull;

import java.util.Locale;

public class GeoLocation {

  @NonNull
  private final Double latitude;

  @NonNull
  private final Double longitude;

  @NonNull
  private final Boolean hasAccuracy;

  @NonNull
  private final Float accuracy;


  /**
   * Package-private, so callers use the two public constructors and cannot set hasAccuracy
   * independently; without accuracy, 0.0f is stored.
   */
  GeoLocation(double latitude, double longitude, boolean hasAccuracy, float accuracy) {
    super();
    this.latitude = latitude;
    this.longitude = longitude;
    this.hasAccuracy = hasAccuracy;
    this.accuracy = accuracy;
  }

  public GeoLocation(double latitude, double longitude) {
    this(latitude, longitude, false, 0.0f);
  }

  public GeoLocation(double latitude, double longitude, float accuracy) {
    this(latitude, longitude, true, accuracy);
  }

  public double getLatitude() {
    return this.latitude;
  }

  public double getLongitude() {
    return this.longitude;
  }

  public boolean hasAccuracy() {
    return this.hasAccuracy;
  }

  /**
   * Returns 0 when no accuracy was given, whatever value is stored.
   */
  public float getAccuracy() {
    return this.hasAccuracy() ? this.accuracy : 0.0f;
  }

  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();

    buff.append("Location[");
    // Locale.US keeps the decimal point on any device locale: 35.681236, 139.767125 with accuracy
    // 12.4 gives "Location[ 35.681236,139.767125 acc=12]", with the accuracy rounded to a whole
    // number.
    buff.append(String.format(Locale.US, " %.6f,%.6f", this.getLatitude(), this.getLongitude()));
    if (this.hasAccuracy()) {
      buff.append(String.format(Locale.US, " acc=%.0f", this.getAccuracy()));
    }
    else {
      buff.append(String.format(Locale.US, " acc=???"));
    }

    buff.append(']');

    return buff.toString();
  }
}
