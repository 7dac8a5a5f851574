// Stand-in for the java.time backport's ZoneRules (decompiled name org.b.a.e.f_2); hands on to
// java.time.zone.ZoneRules.
package org.b.a.e;

import java.time.zone.ZoneRules;

public final class f_2 {

    private final ZoneRules rules;

    public f_2(ZoneRules rules) {
        this.rules = rules;
    }

    /** offset at the instant */
    public org.b.a.o a(org.b.a.e_2 instant) {
        return new org.b.a.o(rules.getOffset(java.time.Instant.ofEpochMilli(instant.d())));
    }
}
