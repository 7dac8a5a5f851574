// Stand-in for the java.time backport's ZonedDateTime (returned by atZone/atStartOfDay, not named by the
// app); hands on to java.time.ZonedDateTime.
package org.b.a;

import java.time.ZonedDateTime;

public final class t {

    private final ZonedDateTime dateTime;

    t(ZonedDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /** toLocalDate */
    public f_2 f() {
        return new f_2(dateTime.toLocalDate());
    }

    /** toInstant */
    public e_2 k() {
        return new e_2(dateTime.toInstant());
    }

    @Override
    public String toString() {
        return dateTime.toString();
    }
}
