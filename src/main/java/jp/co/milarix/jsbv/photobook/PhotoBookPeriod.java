package jp.co.milarix.jsbv.photobook;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.b.a.e_2;
import org.b.a.f_2;
import org.b.a.h;
import org.b.a.n;

/**
 * フォトブックの期間 (開始日・終了日) を表すクラス
 */
public class PhotoBookPeriod implements Parcelable {
    // 最小日
    public static final f_2 MIN_DATE = f_2.a(1900, 1, 1);

    // 最大日
    public static final f_2 MAX_DATE = f_2.a(2100, 12, 31);

    private f_2 startDate; // 開始日
    private f_2 endDate; // 終了日

    /**
     * Both setters clamp, so a period built here always lies within MIN_DATE..MAX_DATE. Start is
     * never checked against end, so start may be later than end.
     */
    public PhotoBookPeriod(f_2 startDate, f_2 endDate) {
        setStartDate(startDate);
        setEndDate(endDate);
    }

    // ミリ秒を端末のタイムゾーンで日付に変換して期間を生成する
    public PhotoBookPeriod(long startMillis, long endMillis) {
        setStartDate(fromMillis(startMillis));
        setEndDate(fromMillis(endMillis));
    }

    public f_2 getStartDate() {
        return startDate;
    }

    public f_2 getEndDate() {
        return endDate;
    }

    // 開始日・終了日を端末のタイムゾーンでミリ秒に変換する
    public long getStartMillis() {
        return startDate.a(h.a).a(n.a()).k().d();
    }

    public long getEndMillis() {
        return endDate.a(h.b).a(n.a()).k().d();
    }

    // 最小日、最大日をオーバしないように Set する
    public void setStartDate(f_2 startDate) {
        this.startDate = clampToRange(startDate);
    }

    public void setEndDate(f_2 endDate) {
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
    private static f_2 clampToRange(f_2 date) {
        // A null date throws NullPointerException here, so callers must always pass a date.
        if (date.c(MIN_DATE)) {
            return MIN_DATE;
        } else if (date.b(MAX_DATE)) {
            return MAX_DATE;
        } else {
            return date;
        }
    }

    // ミリ秒を端末のタイムゾーンで日付に変換する
    @NonNull
    public static f_2 fromMillis(long millis) {
        return clampToRange(e_2.b(millis).a(n.a()).f());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor: start first, then
        // end.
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
     * The fields are assigned without clamping. The only values written are fields that the
     * setters already clamped.
     */
    private PhotoBookPeriod(Parcel in) {
        startDate = (f_2) in.readSerializable();
        endDate = (f_2) in.readSerializable();
    }
}
