// Stand-in for the java.time backport's ZoneId (decompiled name org.b.a.n); hands on to java.time.ZoneId.
package org.b.a;

import java.time.ZoneId;

public final class n {

    final ZoneId zone;

    private n(ZoneId zone) {
        this.zone = zone;
    }

    /** systemDefault */
    public static n a() {
        return new n(ZoneId.systemDefault());
    }

    /** rules */
    public org.b.a.e.f_2 d() {
        return new org.b.a.e.f_2(zone.getRules());
    }

    @Override
    public String toString() {
        return zone.toString();
    }
}
