// Stand-in for the java.time backport's ZoneOffset (returned by org.b.a.e.f_2.a(e_2), not named by the
// app); hands on to java.time.ZoneOffset.
package org.b.a;

import java.time.ZoneOffset;

public final class o {

    private final ZoneOffset offset;

    public o(ZoneOffset offset) {
        this.offset = offset;
    }

    /** total seconds */
    public int f() {
        return offset.getTotalSeconds();
    }

    @Override
    public String toString() {
        return offset.toString();
    }
}
