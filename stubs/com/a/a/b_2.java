// Stand-in for the stream backport's Stream (decompiled name com.a.a.b_2): b_2.a(items) is Stream.of,
// and a(action) is forEach, run over the items in order.
package com.a.a;

import java.util.Arrays;

import com.a.a.a.a_2;

public final class b_2<T> {

    private final Iterable<? extends T> items;

    private b_2(Iterable<? extends T> items) {
        this.items = items;
    }

    public static <T> b_2<T> a(T[] items) {
        return new b_2<T>(Arrays.asList(items));
    }

    public static <T> b_2<T> a(Iterable<? extends T> items) {
        return new b_2<T>(items);
    }

    public void a(a_2<? super T> action) {
        for (T item : items) {
            action.a(item);
        }
    }
}
