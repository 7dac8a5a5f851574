// Stand-in for the java.time backport's TemporalAdjusters (decompiled name org.b.a.d.g); hands on to
// java.time.temporal.TemporalAdjusters.
package org.b.a.d;

import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;

public final class g {

    private g() {
    }

    /** next(dayOfWeek) */
    public static TemporalAdjuster a(org.b.a.c_2 dayOfWeek) {
        return TemporalAdjusters.next(java.time.DayOfWeek.of(dayOfWeek.ordinal() + 1));
    }
}
