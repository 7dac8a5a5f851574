/*
 * Wraps a cell identifier with the radio type and API path it was read from, as a value object
 * usable in hash sets. Each static factory reads the ID from one Android telephony class, rejects
 * that class's "no ID" marker by throwing CellIdException, and tags the result with the matching
 * RadioType. The same number read through two different APIs gives two distinct IDs.
 */
package jp.co.quatefen.dprofiler.cell;

import static jp.co.quatefen.dprofiler.logcat.Comparisons.equalObjects;

import android.annotation.TargetApi;
import android.support.annotation.NonNull;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * セル識別.
 */
public class CellId {

  /**
   * 対応しているAndroidの無線通信方式の種別.
   */
  @NonNull
  private final RadioType type;

  /**
   * セルID.
   */
  @NonNull
  private final Integer value;

  /**
   * The int is boxed into the Integer field; type must not be null, since toString and hashCode
   * dereference it.
   */
  public CellId(@NonNull RadioType type, int value) {
    this.type = type;
    this.value = value;
  }

  @NonNull
  public RadioType getType() {
    return type;
  }

  @NonNull
  public Integer getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CellId)) {
      return false;
    }
    // Two IDs match only when both the RadioType and the numeric value are equal; a non-CellId,
    // null included, is never equal.
    return equalObjects(type, ((CellId)obj).type)
        && equalObjects(value, ((CellId)obj).value);
  }

  @Override
  public String toString() {
    // Uses the enum constant name, not its label, then the value in hex: GSM_API17 with 255 gives
    // "GSM_API17@@@ff", and -2 prints as "fffffffe".
    return this.type.toString() + "@@@" + Integer.toHexString(this.value);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields that equals compares, so equal IDs produce equal hash codes.
    return this.toString().hashCode();
  }

  /**
   * {@link GsmCellLocation}から{@link CellId}を生成する.
   */
  @TargetApi(1)
  public static CellId fromGsmCellLocation(GsmCellLocation cell) throws CellIdException {
    int cid = cell.getCid();
    // -1 is treated as an unknown cell and rejected rather than stored.
    if (cid == -1) {
      throw new CellIdException();
    }

    return new CellId(RadioType.GSM_API1, cid);
  }

  /**
   * {@link CdmaCellLocation}から{@link CellId}を生成する.
   */
  @TargetApi(5)
  public static CellId fromCdmaCellLocation(CdmaCellLocation cell) throws CellIdException  {
    int cid = cell.getBaseStationId();
    if (cid == -1) {
      throw new CellIdException();
    }
    return new CellId(RadioType.CDMA_API5, cid);
  }

  /**
   * {@link CellInfoCdma}から{@link CellId}を生成する.
   */
  @TargetApi(17)
  public static CellId fromCellInfoCdma(CellInfoCdma cell) throws CellIdException  {
    int cid = cell.getCellIdentity().getBasestationId();
    // Integer.MAX_VALUE marks an unavailable identity field in the API 17+ CellIdentity classes,
    // so such cells are rejected here and in the factories below.
    if (cid == Integer.MAX_VALUE) {
      throw new CellIdException();
    }
    return new CellId(RadioType.CDMA_API17, cid);
  }

  /**
   * {@link CellInfoGsm}から{@link CellId}を生成する.
   */
  @TargetApi(17)
  public static CellId fromCellInfoGsm(CellInfoGsm cell) throws CellIdException {
    int cid = cell.getCellIdentity().getCid();
    if (cid == Integer.MAX_VALUE) {
      throw new CellIdException();
    }
    return new CellId(RadioType.GSM_API17, cid);
  }

  /**
   * {@link CellInfoLte}から{@link CellId}を生成する.
   */
  @TargetApi(17)
  public static CellId fromCellInfoLte(CellInfoLte cell) throws CellIdException  {
    int cid = cell.getCellIdentity().getCi();
    if (cid == Integer.MAX_VALUE) {
      throw new CellIdException();
    }
    return new CellId(RadioType.LTE_API17, cid);
  }

  /**
   * {@link CellInfoWcdma}から{@link CellId}を生成する.
   */
  @TargetApi(18)
  public static CellId fromCellInfoWcdma(CellInfoWcdma cell) throws CellIdException  {
    int cid = cell.getCellIdentity().getCid();
    if (cid == Integer.MAX_VALUE) {
      throw new CellIdException();
    }
    return new CellId(RadioType.WCDMA_API18, cid);
  }
}
