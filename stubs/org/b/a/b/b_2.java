// Stand-in for the java.time backport's DateTimeFormatter (decompiled name org.b.a.b.b_2); hands on to
// java.time.format.DateTimeFormatter.
package org.b.a.b;

import java.time.format.DateTimeFormatter;

public final class b_2 {

    /** BASIC_ISO_DATE, yyyyMMdd */
    public static final b_2 n = new b_2(DateTimeFormatter.BASIC_ISO_DATE);

    public final DateTimeFormatter formatter;

    private b_2(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    /** ofPattern */
    public static b_2 a(String pattern) {
        return new b_2(DateTimeFormatter.ofPattern(pattern));
    }
}
