// Stand-in for the stream backport's Consumer (decompiled name com.a.a.a.a_2): the action that
// com.a.a.b_2.a runs for each item.
package com.a.a.a;

public interface a_2<T> {

    void a(T item);
}
