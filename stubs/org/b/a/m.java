// Stand-in for the java.time backport's YearMonth (decompiled name org.b.a.m); hands on to
// java.time.YearMonth.
package org.b.a;

import java.time.YearMonth;

public final class m {

    private final YearMonth yearMonth;

    private m(YearMonth yearMonth) {
        this.yearMonth = yearMonth;
    }

    /** of(year, month) */
    public static m a(int year, int month) {
        return new m(YearMonth.of(year, month));
    }

    /** plusYears */
    public m a(long years) {
        return new m(yearMonth.plusYears(years));
    }

    /** plusMonths */
    public m b(long months) {
        return new m(yearMonth.plusMonths(months));
    }

    /** atDay */
    public f_2 c(int dayOfMonth) {
        return new f_2(yearMonth.atDay(dayOfMonth));
    }

    /** atEndOfMonth */
    public f_2 e() {
        return new f_2(yearMonth.atEndOfMonth());
    }

    @Override
    public String toString() {
        return yearMonth.toString();
    }
}
