package jp.co.quatefen.dprofiler.cell;

/**
 * Pairs each radio technology and API level that can produce a CellId with a lowercase label.
 */
public enum RadioType {
  GSM_API1("cell_location/gsm"),
  CDMA_API5("cell_location/cdma"),
  CDMA_API17("cell_info/cdma"),
  GSM_API17("cell_info/gsm"),
  LTE_API17("cell_info/lte"),
  WCDMA_API18("cell_info/wcdma");

  /**
   * セルの無線通信方式.
   */
  private final String label;

  RadioType(String label) {
    this.label = label;
  }

  /**
   * Matches labels ignoring case, so "CELL_INFO/LTE" gives LTE_API17; an unmatched or null label
   * returns null.
   */
  public static RadioType fromLabel(String label) {
    for (RadioType type : RadioType.values()) {
      if (type.label.equalsIgnoreCase(label)) {
        return type;
      }
    }
    // not match
    return null;
  }


  public String getLabel() {
    return label;
  }
}
