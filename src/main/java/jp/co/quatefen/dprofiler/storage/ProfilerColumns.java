/*
 * Groups column name arrays for profiler tables as nested interfaces extending BaseColumns, so
 * each array starts with the inherited _ID name.
 */
package jp.co.quatefen.dprofiler.storage;

import android.provider.BaseColumns;

/**
 * プロファイラのカラム定義
 */
interface ProfilerColumns {
    interface SpareColumns extends BaseColumns {
    }

    /** 通常時間の場所 */
    interface StayLocationColumns extends BaseColumns {
        /**
         * Twelve names; a query that uses this array as its projection returns the row id at
         * cursor index 0 and the two time columns at indexes 10 and 11.
         */
        String[] stayColumns = {
                _ID
                , "radio_type"
                , "cell_id"
                , "last_stay_time"
                , "high_latitude"
                , "high_longitude"
                , "high_accuracy"
                , "block_latitude"
                , "block_longitude"
                , "block_accuracy"
                , "_inserted_time"
                , "_modified_time"
        };
    }

    /** 隣接するセル */
    interface NeighborCellColumns extends BaseColumns {
        String[] cellColumns = {
                _ID
                , "radio_type"
                , "cell_id"
                , "adj_radio_type"
                , "adj_cell_id"
        };
    }
}
