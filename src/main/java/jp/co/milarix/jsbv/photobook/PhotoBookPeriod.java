/*
 * Holds a start date and an end date. The setters clamp each date into 1900-01-01..2100-12-31, and
 * the dates convert to and from epoch milliseconds in the device's default time zone. A start date
 * maps to the first instant of its day and an end date to the last, so a period read back through
 * the millis getters includes every moment of both days. Nothing checks that the start comes
 * before the end. Parcelling writes the two dates as Serializable, and the parcel constructor
 * assigns them back directly without clamping them again.
 */
package jp.co.milarix.jsbv.photobook;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;

/**
 * フォトブックの期間 (開始日・終了日) を表すクラス
 */
public class PhotoBookPeriod implements Parcelable {
    // 最小日
    public static final LocalDate MIN_DATE = LocalDate.of(1900, 1, 1);

    // 最大日
    public static final LocalDate MAX_DATE = LocalDate.of(2100, 12, 31);

    private LocalDate startDate; // 開始日
    private LocalDate endDate; // 終了日

    /**
     * Both dates must be non-null, since clampToRange calls isBefore on them.
     */
    public PhotoBookPeriod(LocalDate startDate, LocalDate endDate) {
        setStartDate(startDate);
        setEndDate(endDate);
    }

    // ミリ秒を端末のタイムゾーンで日付に変換して期間を生成する
    public PhotoBookPeriod(long startMillis, long endMillis) {
        setStartDate(fromMillis(startMillis));
        setEndDate(fromMillis(endMillis));
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    // 開始日・終了日を端末のタイムゾーンでミリ秒に変換する
    public long getStartMillis() {
        // For example, 2020-03-05 gives the epoch millis of 2020-03-05T00:00 local time.
        return startDate.atTime(LocalTime.MIN).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public long getEndMillis() {
        // LocalTime.MAX is 23:59:59.999999999, and toEpochMilli drops the sub-millisecond part.
        // The result is therefore the day's last millisecond, so any timestamp on the end day is
        // <= this value.
        return endDate.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // 最小日、最大日をオーバしないように Set する
    public void setStartDate(LocalDate startDate) {
        this.startDate = clampToRange(startDate);
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = clampToRange(endDate);
    }

    @Override
    public String toString() {
        return "PhotoBookPeriod{" +
                "start=" + startDate +
                ", end=" + endDate +
                '}';
    }

    // 最小日、最大日の範囲に収める
    private static LocalDate clampToRange(LocalDate date) {
        // For example, 1899-12-31 becomes 1900-01-01 and 2101-01-01 becomes 2100-12-31. Dates
        // inside the range come back unchanged.
        if (date.isBefore(MIN_DATE)) {
            return MIN_DATE;
        } else if (date.isAfter(MAX_DATE)) {
            return MAX_DATE;
        } else {
            return date;
        }
    }

    // ミリ秒を端末のタイムゾーンで日付に変換する
    @NonNull
    public static LocalDate fromMillis(long millis) {
        // The date is clamped here as well, so callers that use it directly still get a date
        // inside the range.
        return clampToRange(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the parcel constructor: start, then end.
        dest.writeSerializable(startDate);
        dest.writeSerializable(endDate);
    }

    public static final Parcelable.Creator<PhotoBookPeriod> CREATOR
            = new Parcelable.Creator<PhotoBookPeriod>() {
        public PhotoBookPeriod createFromParcel(Parcel in) {
            return new PhotoBookPeriod(in);
        }

        public PhotoBookPeriod[] newArray(int size) {
            return new PhotoBookPeriod[size];
        }
    };

    /**
     * Bypasses the setters. Values parcelled from a constructed instance were already clamped when
     * they were set.
     */
    private PhotoBookPeriod(Parcel in) {
        startDate = (LocalDate) in.readSerializable();
        endDate = (LocalDate) in.readSerializable();
    }
}
