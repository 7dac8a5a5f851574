// Stand-in for the java.time backport's math helper (decompiled name org.b.a.c.c_2): floorDiv.
package org.b.a.c;

public final class c_2 {

    private c_2() {
    }

    /** floorDiv */
    public static long e(long a, long b) {
        return Math.floorDiv(a, b);
    }
}
