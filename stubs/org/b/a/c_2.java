// Stand-in for the java.time backport's DayOfWeek (decompiled name org.b.a.c_2), in java.time's order.
package org.b.a;

public enum c_2 {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
}
