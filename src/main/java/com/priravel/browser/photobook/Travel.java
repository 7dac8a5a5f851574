/*
 * Holds a trip name and its PhotoBookPeriod, and passes both through Android parcels.
 */
package com.priravel.browser.photobook;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;

public class Travel implements Parcelable {

    public final String name;

    public final PhotoBookPeriod period;

    public Travel(String name, PhotoBookPeriod period) {
        this.name = name;
        this.period = period;
    }

    /**
     * Reads name and then period, the order writeToParcel writes them. The period is rebuilt with
     * PhotoBookPeriod's class loader.
     */
    private Travel(Parcel parcel) {
        this.name = parcel.readString();
        this.period = parcel.readParcelable(PhotoBookPeriod.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // writeParcelable also records the period's class, so readParcelable can recreate it.
        dest.writeParcelable(period, flags);
    }

    public static final Creator<Travel> CREATOR = new Creator<Travel>() {
        @Override
        public Travel createFromParcel(Parcel in) {
            return new Travel(in);
        }

        @Override
        public Travel[] newArray(int size) {
            return new Travel[size];
        }
    };
}
