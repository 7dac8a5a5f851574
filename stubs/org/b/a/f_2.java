// Stand-in for the java.time backport's LocalDate (decompiled name org.b.a.f_2), with the members the
// app calls; hands on to java.time.LocalDate.
package org.b.a;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.TemporalAdjuster;

public final class f_2 implements Serializable {

    private static final long serialVersionUID = 1L;

    final LocalDate date;

    f_2(LocalDate date) {
        this.date = date;
    }

    /** now */
    public static f_2 a() {
        return new f_2(LocalDate.now());
    }

    /** of(year, month, dayOfMonth) */
    public static f_2 a(int year, int month, int dayOfMonth) {
        return new f_2(LocalDate.of(year, month, dayOfMonth));
    }

    /** ofEpochDay */
    public static f_2 a(long epochDay) {
        return new f_2(LocalDate.ofEpochDay(epochDay));
    }

    /** parse */
    public static f_2 a(CharSequence text, org.b.a.b.b_2 formatter) {
        return new f_2(LocalDate.parse(text, formatter.formatter));
    }

    /** isAfter */
    public boolean b(f_2 other) {
        return date.isAfter(other.date);
    }

    /** isBefore */
    public boolean c(f_2 other) {
        return date.isBefore(other.date);
    }

    /** isEqual */
    public boolean d(f_2 other) {
        return date.isEqual(other.date);
    }

    /** plusYears */
    public f_2 b(long years) {
        return new f_2(date.plusYears(years));
    }

    /** plusWeeks */
    public f_2 d(long weeks) {
        return new f_2(date.plusWeeks(weeks));
    }

    /** plusDays */
    public f_2 e(long days) {
        return new f_2(date.plusDays(days));
    }

    /** minusMonths */
    public f_2 g(long months) {
        return new f_2(date.minusMonths(months));
    }

    /** year */
    public int d() {
        return date.getYear();
    }

    /** month value 1-12 */
    public int e() {
        return date.getMonthValue();
    }

    /** month */
    public Month f() {
        return date.getMonth();
    }

    /** day of month */
    public int g() {
        return date.getDayOfMonth();
    }

    /** day of week */
    public c_2 i() {
        return c_2.values()[date.getDayOfWeek().ordinal()];
    }

    /** format */
    public String a(org.b.a.b.b_2 formatter) {
        return date.format(formatter.formatter);
    }

    /** atTime */
    public g_2 a(h time) {
        return new g_2(date.atTime(time.time));
    }

    /** atStartOfDay */
    public t a(n zone) {
        return new t(date.atStartOfDay(zone.zone));
    }

    /** with */
    public f_2 a(TemporalAdjuster adjuster) {
        return new f_2(date.with(adjuster));
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
