/*
 * Picks a provider by OS level: API 18+ adds WCDMA, API 17 reads CellInfo without it, and older
 * releases use the single-cell legacy reader.
 */
package jp.co.quatefen.dprofiler.cell;

import android.os.Build;
import android.support.annotation.NonNull;

public final class CellProviderFactory {

  @NonNull
  public static CellProvider create() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return new WcdmaCellInfoProvider();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return new CellInfoProvider();
    } else {
      return new CellLocationProvider();
    }
  }
}
