/*
 * Extends the API 17 reader with WCDMA cells, which appear only from API 18. The inherited
 * getCellIds calls this override for each entry.
 */
package jp.co.quatefen.dprofiler.cell;

import android.annotation.TargetApi;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.util.Log;

/**
 * セル情報 Wcdma 版(API18～)プロバイダ.
 */
@TargetApi(18)
public class WcdmaCellInfoProvider extends CellInfoProvider implements CellProvider {

  @Nullable
  @Override
  protected CellId parseCellInfo(@Nullable CellInfo cell) {
    try {
      CellId id = null;
      // WCDMA is checked first. Every other type, null included, goes to the parent, which catches
      // its own exceptions.
      if (cell instanceof CellInfoWcdma) {
        id = CellId.fromCellInfoWcdma((CellInfoWcdma)cell);
        Log.v("dprofiler - cc18", "cell : " + id);
      } else {
        id = super.parseCellInfo(cell);
      }
      return id;
    } catch (CellIdException e) {
      // skips
      return null;
    }
  }
}
