package jp.co.milarix.util;

import android.support.annotation.NonNull;

import org.b.a.n;

public class DateUtils2 {

    @NonNull
    public static String formatDateTime(@NonNull org.b.a.f_2 dateTime) {
        return dateTime.a(org.b.a.b.b_2.n);
    }

    @NonNull
    public static org.b.a.f_2 parseDateTime(@NonNull String string) {
        return org.b.a.f_2.a(string, org.b.a.b.b_2.n);
    }

    @NonNull
    public static String formatMillis(long millis) {
        return org.b.a.e_2.b(millis)
                .a(n.a())
                .f()
                .a(org.b.a.b.b_2.n);
    }

}
