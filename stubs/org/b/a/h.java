// Stand-in for the java.time backport's LocalTime (decompiled name org.b.a.h): the MIN and MAX times the
// app calls; hands on to java.time.LocalTime.
package org.b.a;

import java.time.LocalTime;

public final class h {

    /** MIN, 00:00 */
    public static final h a = new h(LocalTime.MIN);

    /** MAX, 23:59:59.999999999 */
    public static final h b = new h(LocalTime.MAX);

    final LocalTime time;

    private h(LocalTime time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return time.toString();
    }
}
