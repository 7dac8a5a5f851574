/*
 * Adds nothing to BaseColumns; LivingAreaFixedStore implements it and so inherits only _ID and
 * _COUNT.
 */
package jp.co.milarix.jsbv.geo.travel;

import android.provider.BaseColumns;

public interface LivingAreaFixedColumns extends BaseColumns {
}
