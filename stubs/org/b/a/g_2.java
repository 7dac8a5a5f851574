// Stand-in for the java.time backport's LocalDateTime (returned by org.b.a.f_2.a(h), not named by the
// app); hands on to java.time.LocalDateTime.
package org.b.a;

import java.time.LocalDateTime;

public final class g_2 {

    private final LocalDateTime dateTime;

    g_2(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /** atZone */
    public t a(n zone) {
        return new t(dateTime.atZone(zone.zone));
    }

    @Override
    public String toString() {
        return dateTime.toString();
    }
}
