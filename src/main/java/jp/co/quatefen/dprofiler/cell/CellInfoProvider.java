/*
 * Collects IDs for every cell reported through getAllCellInfo, converting CDMA, GSM and LTE
 * entries and dropping the rest. When the platform returns null for that list it falls back to the
 * inherited single-cell getCellLocation path, while an empty list gives an empty set. Subclasses
 * can recognise more types by overriding parseCellInfo, which getCellIds calls for each entry.
 */
package jp.co.quatefen.dprofiler.cell;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * セル情報(API17～)プロバイダ.
 */
@TargetApi(17)
public class CellInfoProvider extends CellLocationProvider implements CellProvider {

  @NonNull
  @Override
  public Set<CellId> getCellIds(Context context, TelephonyManager tm) {
    Set<CellId> ids = new HashSet<>();

    List<CellInfo> cinfos = tm.getAllCellInfo();
    if (cinfos == null) {
      return super.getCellIds(context, tm);
    }
    // Entries of an unknown type or with a rejected ID come back as null and are skipped, and
    // duplicate IDs collapse in the set.
    for (CellInfo cinfo : cinfos) {
      CellId id = parseCellInfo(cinfo);
      if (id != null) {
        ids.add(id);
      }
    }
    return ids;
  }

  @Nullable
  protected CellId parseCellInfo(@Nullable CellInfo cell) {
    // A null cell fails every instanceof check, so it is only logged and null is returned.
    try {
      CellId id = null;
      if (cell instanceof CellInfoCdma) {
        id = CellId.fromCellInfoCdma((CellInfoCdma)cell);
        Log.v("dprofiler - cc17", "cell : " + id);
      } else if (cell instanceof CellInfoGsm) {
        id = CellId.fromCellInfoGsm((CellInfoGsm)cell);
        Log.v("dprofiler - cc17", "cell : " + id);
      } else if (cell instanceof CellInfoLte) {
        id = CellId.fromCellInfoLte((CellInfoLte)cell);
        Log.v("dprofiler - cc17", "cell : " + id);
      } else {
        Log.v("dprofiler - cc17", "cell : unknown [" + cell + "]");
      }
      return id;
    } catch (CellIdException e) {
      // skips
      return null;
    }
  }
}
