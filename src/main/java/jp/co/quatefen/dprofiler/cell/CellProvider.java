package jp.co.quatefen.dprofiler.cell;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.util.Set;

/**
 * セル情報プロバイダ.
 */
public interface CellProvider {
  /**
   * セルID情報を収集する.
   *
   * @param context     アプリケーションコンテキスト
   * @param tm          TelephonyManager
   * @return            セルID情報
   */
  @NonNull
  Set<CellId> getCellIds(Context context, TelephonyManager tm);
}
