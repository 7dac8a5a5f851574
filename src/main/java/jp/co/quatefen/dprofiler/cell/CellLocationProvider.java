/*
 * Reads the single serving cell from TelephonyManager.getCellLocation and turns it into a set of
 * at most one CellId. parseCellLocation handles CDMA and GSM locations. Anything else, null
 * included, or a location carrying the -1 marker gives an empty set. parseCellLocation is final,
 * so subclasses reuse this legacy parsing in their fallback.
 */
package jp.co.quatefen.dprofiler.cell;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * セル情報(API5～)プロバイダ.
 */
@TargetApi(5)
public class CellLocationProvider implements CellProvider {

  @NonNull
  @Override
  public Set<CellId> getCellIds(Context context, TelephonyManager tm) {
    Set<CellId> ids = new HashSet<>();

    CellLocation cs = tm.getCellLocation();
    CellId id = parseCellLocation(cs);
    if (id != null) {
      ids.add(id);
    }
    return ids;
  }

  @Nullable
  protected final CellId parseCellLocation(@Nullable CellLocation cell) {
    try {
      CellId id = null;
      // A CellIdException from either factory is caught below and turned into null, so callers
      // only need to check for null.
      if (cell instanceof CdmaCellLocation) {
        id = CellId.fromCdmaCellLocation((CdmaCellLocation)cell);
        Log.v("dprofiler - cc5", "cell : " + id);
      } else if (cell instanceof GsmCellLocation) {
        id = CellId.fromGsmCellLocation((GsmCellLocation)cell);
        Log.v("dprofiler - cc5", "cell : " + id);
      } else {
        Log.v("dprofiler - cc5", "cell : unknown : " + cell);
      }
      return id;
    } catch (CellIdException e) {
      // skips
      return null;
    }
  }
}
