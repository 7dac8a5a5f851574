package jp.co.quatefen.dprofiler.storage;

import android.provider.BaseColumns;

/**
 * 作業管理のカラム定義
 */
interface WorkColumnsContract {

    /** 作業ごとの次回作業時間 */
    interface WorkControlsColumns extends BaseColumns {
        /**
         * WorkControl reads by position: row ID, work ID, next work time.
         */
        String[] columns = {
                _ID
                , "work_id"
                , "next_work_time"
        };
    }
}
