// Stand-in for the java.time backport's Instant (decompiled name org.b.a.e_2); hands on to
// java.time.Instant.
package org.b.a;

import java.time.Instant;

public final class e_2 {

    final Instant instant;

    e_2(Instant instant) {
        this.instant = instant;
    }

    /** now */
    public static e_2 a() {
        return new e_2(Instant.now());
    }

    /** ofEpochMilli */
    public static e_2 b(long epochMilli) {
        return new e_2(Instant.ofEpochMilli(epochMilli));
    }

    /** toEpochMilli */
    public long d() {
        return instant.toEpochMilli();
    }

    /** epoch second */
    public long b() {
        return instant.getEpochSecond();
    }

    /** atZone */
    public t a(n zone) {
        return new t(instant.atZone(zone.zone));
    }

    @Override
    public String toString() {
        return instant.toString();
    }
}
